/*
 * Supplies two Compose content bodies through one Function2, chosen by the variant each
 * constructor fixes. Variant 0 builds a SheetContentLambda and hands it, with the stored slot
 * content, to SlotSwitchUi.SlotSwitch, switching on whether the activity shows HomeRoute.HOME.
 * Variant 1 reads a Boolean from the expanded holder and passes it, a remembered dismiss callback
 * and a ServerPingMenuContent to i_2.a. Both return Unit.
 */
package app.dodo.dalnetro;

import androidx.compose.foundation.layout.H0_2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.n0_2;

import actions.ActionRunner;
import app.dodo.dalnetro.home.HomeState2;
import app.dodo.dalnetro.home.HomeTexts;
import app.dodo.dalnetro.home.ServerItem;
import app.dodo.dalnetro.home.SubscriptionItem;
import app.dodo.dalnetro.home.layout.HomeCallbacks;
import app.dodo.dalnetro.home.layout.HomeScreenState;
import app.dodo.dalnetro.home.layout.ServerPingMenuContent;
import app.dodo.dalnetro.ui.SlotSwitchUi;
import app.dodo.dalnetro.ui.ThemeColors;
import core.Unit;
import functions.Clock;
import functions.Function2;

public final class HomeContent implements Function2 {

    /**
     * invoke casts every Object field by this value, so it must match the constructor that filled
     * them.
     */
    public final int variant;

    /**
     * The Object fields change meaning by variant: host is the activity or the expanded holder,
     * content the slot content or HomeScreenState, state the HomeState2 or HomeCallbacks, data the
     * string or SubscriptionItem, details the HomeTexts or ServerItem.
     */
    public final Object host;

    public final Object content;
    public final boolean flag;

    public final Object state;

    public final Object data;

    public final Object details;

    public HomeContent(MainActivity mainActivity, androidx.compose.runtime.internal.e_2 slotContent, HomeState2 homeState2, boolean flag, String str, HomeTexts homeTexts) {
        this.variant = 0;
        this.host = mainActivity;
        this.content = slotContent;
        this.state = homeState2;
        this.flag = flag;
        this.data = str;
        this.details = homeTexts;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                int changed = ((Number) obj2).intValue();
                // When the low two bits of the changed mask equal 2 and the composer reports
                // skipping, the group is skipped and Unit is returned without rebuilding anything.
                if ((changed & 3) == 2) {
                    ComposerImpl composerImpl = (ComposerImpl) composer;
                    if (composerImpl.getSkipping()) {
                        composerImpl.skipToGroupEnd();
                        return Unit.INSTANCE;
                    }
                }
                MainActivity mainActivity = (MainActivity) this.host;
                int i = MainActivity.STABLE;
                // True only on HOME; SlotSwitch gets it first, then the sheet content, then the
                // stored slot content.
                boolean onHome = mainActivity.getScreen() == HomeRoute.HOME;
                androidx.compose.runtime.internal.e_2 slotContent = (androidx.compose.runtime.internal.e_2) this.content;
                SheetContentLambda sheetContentLambda = new SheetContentLambda(mainActivity, (HomeState2) this.state, (HomeTexts) this.details, (String) this.data, this.flag);
                SlotSwitchUi.SlotSwitch(onHome, androidx.compose.runtime.internal.k_2.d(-1242387502, sheetContentLambda, composer), slotContent, null, composer, 432, 8);
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) obj;
                int changed2 = ((Number) obj2).intValue();
                n0_2 expanded = (n0_2) this.host;
                if ((changed2 & 3) == 2) {
                    ComposerImpl composerImpl2 = (ComposerImpl) composer2;
                    if (composerImpl2.getSkipping()) {
                        composerImpl2.skipToGroupEnd();
                        return Unit.INSTANCE;
                    }
                }
                // Read on every pass that is not skipped, so the menu follows the holder's current
                // Boolean; a null value would throw on unboxing.
                boolean isExpanded = ((Boolean) expanded.getValue()).booleanValue();
                float spacing = 12;
                // Worked packing: 12f has raw bits 0x41400000 and 4f has 0x40800000, so offset is
                // 0x4140000040800000; the mask stops a sign-extended int from filling the high
                // half, though for these positive floats it changes nothing.
                long spacingBits = Float.floatToRawIntBits(spacing);
                // x in the high 32 bits, y in the low 32 bits
                long offset = Float.floatToRawIntBits(4) & 0xffffffffL | spacingBits << 32;
                long menuColor = ThemeColors.getDHCPStop();
                float menuElevation = 0;
                androidx.compose.foundation.E_2 border = androidx.compose.foundation.s.a((float) 0.8, ThemeColors.getTargetUId());
                androidx.compose.ui.t modifier = H0_2.o(androidx.compose.ui.q.a, 240, 0.0f, 2);
                ComposerImpl composerImpl3 = (ComposerImpl) composer2;
                composerImpl3.W(-670763824);
                Object remembered = composerImpl3.rememberedValue();
                // The ActionRunner is created only when rememberedValue returns l_2.a, then
                // stored, so later passes reuse one dismiss callback bound to this expanded
                // holder.
                if (remembered == androidx.compose.runtime.l_2.a) {
                    remembered = new ActionRunner(expanded, 13);
                    composerImpl3.updateRememberedValue(remembered);
                }
                Clock onDismiss = (Clock) remembered;
                composerImpl3.p(false);
                // The menu content captures the same expanded holder as the dismiss callback, plus
                // every variant 1 field.
                androidx.compose.material3.i_2.a(isExpanded, onDismiss, modifier, offset, null, null, null, menuColor, menuElevation, spacing, border, androidx.compose.runtime.internal.k_2.d(641083113, new ServerPingMenuContent(expanded, (ServerItem) this.details, (SubscriptionItem) this.data, (HomeCallbacks) this.state, (HomeScreenState) this.content, this.flag), composerImpl3), composerImpl3, 905973168, 48, 112);
                return Unit.INSTANCE;
        }
    }

    /**
     * Fixes variant 1; server lands in details and subscription in data.
     */
    public HomeContent(n0_2 expanded, ServerItem server, SubscriptionItem subscription, HomeCallbacks callbacks, HomeScreenState screenState, boolean flag) {
        this.variant = 1;
        this.host = expanded;
        this.content = screenState;
        this.flag = flag;
        this.state = callbacks;
        this.data = subscription;
        this.details = server;
    }
}
