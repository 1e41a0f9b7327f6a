/*
 * Draws one of two dialog pieces, depending on which constructor built it. Built with a callback,
 * it draws a ToggleRow labelled with the translated "disconnect_and_delete" or "delete" text.
 * Built with a language string, it draws a paragraph that DiagnosticStrings.pick chooses from a
 * Russian and an English wording. The disconnectAndDelete flag selects between the two labels or
 * the two paragraphs. Both branches leave out drawing under the usual changed-mask check and
 * return Unit.
 */
package app.dodo.dalnetro.home;

import androidx.compose.material3.a3_2;
import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.geo.SettingsComposables;
import app.diagnostics.DiagnosticStrings;
import functions.Clock;
import functions.Function2;
import lang.Unit;

public final class DeleteConfirmLambda implements Function2 {
    /**
     * Only the constructors set this: 0 for the callback form and 1 for the string form, so the
     * casts in invoke always match what onConfirm holds.
     */
    public final int kind;

    public final boolean disconnectAndDelete;
    /**
     * Holds a Clock for kind 0 and the language string for kind 1; invoke casts it according to
     * kind.
     */
    public final Object onConfirm;

    public DeleteConfirmLambda(String language, boolean disconnectAndDelete) {
        this.kind = 1;
        DiagnosticStrings diagnostics = DiagnosticStrings.INSTANCE;
        this.disconnectAndDelete = disconnectAndDelete;
        this.onConfirm = language;
    }

    public DeleteConfirmLambda(Clock onConfirm, boolean disconnectAndDelete) {
        this.kind = 0;
        this.disconnectAndDelete = disconnectAndDelete;
        this.onConfirm = onConfirm;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        switch (this.kind) {
            case 0:
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    // The flag only swaps the translation key; the same Clock is passed to
                    // ToggleRow either way.
                    GeoUtils.ToggleRow(SettingsComposables.translateText(this.disconnectAndDelete ? "disconnect_and_delete" : "delete", composer), (Clock) this.onConfirm, false, 0, (androidx.compose.runtime.Composer) composer, 0, 12);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                androidx.compose.runtime.Composer composer2 = (androidx.compose.runtime.Composer) composerObject;
                int changed = ((Number) changedObject).intValue();
                String deleteText = (String) this.onConfirm;
                DiagnosticStrings diagnostics = DiagnosticStrings.INSTANCE;
                if ((changed & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer2).getSkipping()) {
                    // With disconnectAndDelete true, the paragraph explains what automatic
                    // reporting sends and keeps. With false, it explains that reporting stops, the
                    // local queue is cleared and server data is deleted once the server is
                    // reachable. Every wording change must be made in both the Russian and the
                    // English argument.
                    a3_2.b(this.disconnectAndDelete ? DiagnosticStrings.pick(deleteText, "С вашего разрешения DoDo автоматически отправляет разработчику модель Android, версию системы и приложения, время, этап и безопасный код ошибки. Отчёты хранятся до 7 дней. Ключи и их адреса, пароли, содержимое трафика и живые логи не передаются. Это не изменяет соединение и не включает запись живых логов. Отправку можно отключить, а данные удалить здесь в любой момент.", "With your permission, DoDo automatically sends the developer your Android model, system and app version, time, operation stage and a safe error code. Reports are retained for up to 7 days. Keys and their addresses, passwords, traffic content and live logs are not sent. This does not change the connection or enable live logging. You can stop reporting and delete its data here at any time.") : DiagnosticStrings.pick(deleteText, "Новые отчёты больше не будут собираться. Локальная очередь будет очищена, а серверные данные удалены после связи с сервером. Пока удаление не подтверждено, приложение сохранит только защищённый ключ для запроса удаления и не будет отправлять новые отчёты.", "New reports will stop immediately. The local queue will be cleared and server data deleted when the server is reachable. Until deletion is acknowledged, the app retains only the protected credential needed to request deletion and sends no new reports."), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, (androidx.compose.runtime.Composer) composer2, 0, 0, 131070);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer2).skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
