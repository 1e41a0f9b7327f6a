/*
 * Draws one row of a menu or settings list as a composable function of composer and flags. The two
 * constructors reuse the same generic fields for different data. classId 0 stores a selection
 * callback, an AddServerMethod, a label and an icon, and builds a menu item whose click runs
 * DismissMenuAction. classId 1 stores a ChangeStore and three states, and builds a settings item
 * whose click runs a ProbeTask. Each branch reuses the click action from L() unless a rebuild
 * condition holds.
 */
package app.dodo.dalnetro.home;

import app.layout.ChangeStore;
import app.layout.ConsentTexts;
import app.layout.LocalizedUrl;
import actions.MessageComposable;

public final class AddServerDialogContent implements functions.Function2 {
    // 0 draws an add-server menu item, 1 a settings item
    public final int classId;
    public final Object errorMessage;
    public final Object iconVector;
    public final Object onMethodSelected;
    public final androidx.compose.runtime.n0_2 showErrorDialog;
    public final String updateTypeLabel;

    /**
     * Sets classId 1; the Object fields then hold a ChangeStore and two states, and invoke casts
     * them back to those types.
     */
    public AddServerDialogContent(String str, ChangeStore changeStore, androidx.compose.runtime.n0_2 firstState, androidx.compose.runtime.n0_2 secondState, androidx.compose.runtime.n0_2 thirdState) {
        this.classId = 1;
        LocalizedUrl serviceInfoNotice = ConsentTexts.serviceInfoNotice;
        this.updateTypeLabel = str;
        this.onMethodSelected = changeStore;
        this.showErrorDialog = firstState;
        this.errorMessage = secondState;
        this.iconVector = thirdState;
    }

    /**
     * Sets classId 0; here errorMessage holds the AddServerMethod and iconVector the icon.
     */
    public AddServerDialogContent(functions.Function1 function1, AddServerMethod addServerMethod, String str, androidx.compose.runtime.n0_2 menuExpanded, androidx.compose.ui.graphics.vector.f_2 icon) {
        this.classId = 0;
        this.onMethodSelected = function1;
        this.errorMessage = addServerMethod;
        this.updateTypeLabel = str;
        this.showErrorDialog = menuExpanded;
        this.iconVector = icon;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int flags = ((Number) obj2).intValue();
        // Both fields are read once as Object and cast inside each branch, because their types
        // depend on which constructor ran.
        Object callback = this.onMethodSelected;
        Object selected = this.errorMessage;
        switch (this.classId) {
            case 0:
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                if ((flags & 3) != 2 || !((androidx.compose.runtime.t) composer).B()) {
                    androidx.compose.ui.t itemModifier = androidx.compose.foundation.layout.H0_2.c(androidx.compose.ui.q.a, 58);
                    androidx.compose.foundation.layout.x0_2 itemPadding = androidx.compose.foundation.layout.c_2.d(2, 16);
                    androidx.compose.runtime.internal.e_2 itemText = androidx.compose.runtime.internal.k_2.d(817133527, new MessageComposable(this.updateTypeLabel, 5), composer);
                    androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
                    composerImpl.W(-2136530225);
                    // The non-short-circuit | makes both g calls run every time, even when the
                    // first returns true.
                    boolean changed = composerImpl.g((functions.Function1) callback) | composerImpl.g((AddServerMethod) selected);
                    Object remembered = composerImpl.L();
                    // A new DismissMenuAction is created and passed to g0 when either g call
                    // returned true or L() returned l_2.a; otherwise the object from L() is used
                    // as the click action.
                    if (changed || remembered == androidx.compose.runtime.l_2.a) {
                        remembered = new DismissMenuAction((functions.Function1) callback, (AddServerMethod) selected, this.showErrorDialog, 0);
                        composerImpl.g0(remembered);
                    }
                    functions.Clock onClick = (functions.Clock) remembered;
                    composerImpl.p(false);
                    // The menu item gets the label, the click action, the modifier from H0_2.c
                    // with 58, an IconContent icon with classId 0, and the padding from c_2.d(2,
                    // 16).
                    androidx.compose.material3.i_2.b(itemText, onClick, itemModifier, androidx.compose.runtime.internal.k_2.d(-379004774, new IconContent((androidx.compose.ui.graphics.vector.f_2) this.iconVector, 0), composerImpl), null, false, null, itemPadding, null, composerImpl, 12586374, 368);
                } else {
                    ((androidx.compose.runtime.t) composer).R();
                }
                return LocaleTable.Unit.INSTANCE;
            default:
                androidx.compose.runtime.m_2 composer2 = (androidx.compose.runtime.m_2) obj;
                if ((flags & 3) != 2 || !((androidx.compose.runtime.t) composer2).B()) {
                    // The label shown is the string urlFor returns for updateTypeLabel.
                    String itemLabel = ConsentTexts.updateTypeUrls.urlFor(this.updateTypeLabel);
                    ((androidx.compose.runtime.t) composer2).W(-1222853480);
                    // The rebuild condition checks only the ChangeStore, through i. The three
                    // states are not part of it, so the first task built keeps the states it was
                    // given until the store changes or L() returns l_2.a.
                    boolean storeChanged = ((androidx.compose.runtime.t) composer2).i((ChangeStore) callback);
                    androidx.compose.runtime.n0_2 secondState = (androidx.compose.runtime.n0_2) selected;
                    androidx.compose.runtime.n0_2 thirdState = (androidx.compose.runtime.n0_2) this.iconVector;
                    Object remembered2 = ((androidx.compose.runtime.t) composer2).L();
                    if (storeChanged || remembered2 == androidx.compose.runtime.l_2.a) {
                        remembered2 = new ping2.ProbeTask(this.showErrorDialog, secondState, (ChangeStore) callback, thirdState, 6);
                        ((androidx.compose.runtime.t) composer2).g0(remembered2);
                    }
                    ((androidx.compose.runtime.t) composer2).p(false);
                    app.dodo.dalnetro.geo.SettingsComposables.settingsItem(itemLabel, (functions.Clock) remembered2, null, false, 0.0f, null, null, composer2, 0, 124);
                } else {
                    ((androidx.compose.runtime.t) composer2).R();
                }
                return LocaleTable.Unit.INSTANCE;
        }
    }
}
