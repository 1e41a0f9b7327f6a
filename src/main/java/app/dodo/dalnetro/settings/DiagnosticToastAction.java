/*
 * Chooses the text to show after a log action and passes it to title.h. A false message flag
 * selects a failure text from DiagnosticStrings.pick. Otherwise initialVisible chooses between the
 * enabled and disabled toast keys looked up through DiagnosticStrings.getString. The String field
 * onConfirm is supplied in every case.
 */
package app.dodo.dalnetro.settings;

import app.diagnostics.DiagnosticStrings;

public final class DiagnosticToastAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final kotlin.jvm.functions.Function1<? super String, kotlin.Unit> title;
    public final boolean message;
    public final String onConfirm;
    public final boolean initialVisible;

    public DiagnosticToastAction(kotlin.jvm.functions.Function1<? super String, kotlin.Unit> title2, String message2, boolean onConfirm2, boolean initialVisible2) {
        this.title = title2;
        // Parameters and fields cross here by type: the boolean onConfirm2 becomes message and the
        // String message2 becomes onConfirm, so callers pass the String second and the flag third.
        this.message = onConfirm2;
        this.onConfirm = message2;
        this.initialVisible = initialVisible2;
    }

    @Override
    public final kotlin.Unit invoke() {
        boolean message2 = this.message;
        String onConfirm2 = this.onConfirm;
        DiagnosticStrings INSTANCE = DiagnosticStrings.INSTANCE;
        String messages;
        if (!message2) {
            messages = INSTANCE.selectByLanguage(onConfirm2, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u0441 \u043b\u043e\u0433\u0430\u043c\u0438. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.", "Could not complete the log action. Please try again.");
        } else if (this.initialVisible) {
            messages = INSTANCE.getString("diagnostic_logs_enabled_toast", onConfirm2);
        } else {
            messages = INSTANCE.getString("diagnostic_logs_disabled_toast", onConfirm2);
        }
        this.title.invoke(messages);
        return kotlin.Unit.INSTANCE;
    }
}
