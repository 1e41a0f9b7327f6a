/*
 * Holds fixed two-language notices for the reporting consent screens. Each LocalizedUrl is built
 * from the Russian text, the value 1 and the matching English text, in that order, and the two
 * texts of a constant say the same thing.
 */
package app.layout;

public final class ConsentTexts {
    /**
     * States what a report contains and leaves out, and the limit of two attempts per 24 hours.
     */
    public static final LocalizedUrl serviceInfoNotice = new LocalizedUrl(
            "Публичное название сервиса, его ID и HTTPS-домен при наличии, поддержка, модель и версии устройства. Не ключи и не история трафика. Не более двух попыток за 24 часа.",
            1,
            "The service's public name, its ID and HTTPS host when available, public support contact, device model and versions. No keys or traffic history. At most two attempts per 24 hours.");
    /**
     * Used when reporting is on under terms declared by server owners rather than the user's own
     * choice; it says that acceptance is neither checked in a bot nor recorded as an in-app Yes.
     */
    public static final LocalizedUrl policyConsent = new LocalizedUrl(
            "Включена на основании условий, заявленных владельцами серверов. DoDo не проверяет принятие этих условий в боте и не записывает это как ваше нажатие «Да».",
            1,
            "Enabled under policy terms declared by server owners. DoDo does not verify acceptance in a bot or record this as an in-app Yes.");
    /**
     * Counterpart for when the user turned reporting on in the app.
     */
    public static final LocalizedUrl userChoiceConsent = new LocalizedUrl(
            "Включена по вашему выбору в DoDo.", 1, "Enabled by your choice in DoDo.");
    /**
     * Ends with a colon and a space, so the report detail can be appended directly.
     */
    public static final LocalizedUrl lastReportLabel = new LocalizedUrl("Последний принятый отчёт: ",
            1, "Last accepted report: ");
    /**
     * States that the connection does not depend on reporting, that data is kept up to 30 days,
     * and that reporting stays off once turned off.
     */
    public static final LocalizedUrl connectionInfo = new LocalizedUrl(
            "Соединение работает независимо. Сведения хранятся до 30 дней; после отключения отправка не возобновится автоматически.",
            1,
            "The connection works independently. Data is retained for up to 30 days; reporting does not automatically resume after you turn it off.");
    /**
     * Action label; the next constant is the same wording phrased as a confirmation question.
     */
    public static final LocalizedUrl deleteDataAction = new LocalizedUrl("Выключить и удалить сведения",
            1, "Turn off and delete data");
    public static final LocalizedUrl deleteDataConfirm = new LocalizedUrl("Выключить и удалить сведения?",
            1, "Turn off and delete data?");
    /**
     * Explains that deletion is requested from the server, retried on a later app opening if the
     * server is unreachable, and that no new reports go out until it is acknowledged.
     */
    public static final LocalizedUrl deleteDataDetails = new LocalizedUrl(
            "Отправка прекращается сразу. DoDo запросит удаление сведений на сервере. Если сервер недоступен, запрос будет повторён при следующем открытии приложения; до подтверждения новые отчёты не отправляются. Соединение работает как прежде.",
            1,
            "Reporting stops immediately. DoDo will request server-side deletion. If the server is unavailable, deletion is retried on a later app opening; no new reports are sent before acknowledgement. The connection is unchanged.");
    /**
     * Shorter form of the delete action label.
     */
    public static final LocalizedUrl deleteDataShortAction = new LocalizedUrl("Выключить и удалить",
            1, "Turn off and delete");
    /**
     * Plain negative answer label.
     */
    public static final LocalizedUrl noAnswer = new LocalizedUrl("Нет", 1, "No");
}
