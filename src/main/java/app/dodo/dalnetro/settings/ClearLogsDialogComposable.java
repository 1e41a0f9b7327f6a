/*
 * Builds the content of f when the skip check fails. It looks up the text for key
 * diagnosticLogsClearConfirm through LocalizedStrings2.translate and obtains a
 * ClearLogsStartAction. That action comes back from L and is rebuilt and stored with g0 only when
 * isChanged is true or L returns androidx.compose.runtime.l_2.a. The text and action are then
 * passed to GeoUtils.ToggleRow with ThemeColors.redColor.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.ui.LocalizedStrings2;
import app.dodo.dalnetro.ui.ThemeColors;
import app.diagnostics.DiagnosticLogger;

import java.util.concurrent.ExecutorService;

public final class ClearLogsDialogComposable implements c3.e_2 {
    public final androidx.compose.foundation.layout.D_2 needsPadding;
    public final DiagnosticLogger logsEnabled;
    public final c3.c_2 onDismiss;
    public final String privacyUrl;
    public final androidx.compose.runtime.n0_2 showPrivacy;
    public final androidx.compose.runtime.n0_2 frequentEnabled;
    public final androidx.compose.runtime.n0_2 logsActive;
    public final androidx.compose.runtime.n0_2 error;

    public ClearLogsDialogComposable(DiagnosticLogger logsEnabled2, androidx.compose.foundation.layout.D_2 needsPadding2, androidx.compose.runtime.n0_2 showPrivacy2, androidx.compose.runtime.n0_2 frequentEnabled2, androidx.compose.runtime.n0_2 logsActive2, androidx.compose.runtime.n0_2 error2, c3.c_2 onDismiss2, String privacyUrl2) {
        this.needsPadding = needsPadding2;
        this.logsEnabled = logsEnabled2;
        this.onDismiss = onDismiss2;
        this.privacyUrl = privacyUrl2;
        this.showPrivacy = showPrivacy2;
        this.frequentEnabled = frequentEnabled2;
        this.logsActive = logsActive2;
        this.error = error2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
        androidx.compose.runtime.t skipComposer;
        // Nothing changed and the composer may skip: reuse the previous content.
        if ((((Number) obj2).intValue() & 3) == 2 && (skipComposer = (androidx.compose.runtime.t) composer).B()) {
            skipComposer.R();
        } else {
            ExecutorService executor = NotificationsScreenKt.executor;
            String privacyUrl2 = this.privacyUrl;
            String str = LocalizedStrings2.translate(privacyUrl2, "diagnosticLogsClearConfirm");
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            composerImpl.W(-1275728413);
            // The single | evaluates all four checks every time. Only these four inputs are
            // checked, so a change in showPrivacy, frequentEnabled, logsActive or error alone
            // keeps the earlier action.
            boolean isChanged = composerImpl.g(this.needsPadding) | composerImpl.i(this.logsEnabled) | composerImpl.g(this.onDismiss) | composerImpl.g(privacyUrl2);
            Object remembered = composerImpl.L();
            if (isChanged || remembered == androidx.compose.runtime.l_2.a) {
                // Arguments go by position, not by name. The dialog's showPrivacy becomes the
                // action's logsActive (set FALSE), and frequentEnabled becomes enabled (set TRUE).
                // logsActive and error become dnsQueryEnabled and action, needsPadding becomes
                // manager, onDismiss becomes showDate, and privacyUrl becomes filters.
                ClearLogsStartAction startAction = new ClearLogsStartAction(this.logsEnabled, this.needsPadding, this.showPrivacy, this.frequentEnabled, this.logsActive, this.error, this.onDismiss, privacyUrl2);
                composerImpl.g0(startAction);
                remembered = startAction;
            }
            c3.a_2 onConfirm = (c3.a_2) remembered;
            composerImpl.p(false);
            GeoUtils.ToggleRow(str, onConfirm, false, ThemeColors.redColor, composerImpl, 3072, 4);
        }
        return R2.p_2.a;
    }
}
