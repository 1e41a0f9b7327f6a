/*
 * Holds the app's privacy policy as two fixed texts, one Russian and one English, and picks
 * between them from a language tag. Callers reach the text only through the two properties or
 * through policyFor. policyFor lowercases the tag, cuts it at the first '-' or '_' and compares
 * the leading part with "ru". A blank or unrecognised tag therefore gets the English text, so
 * there is always a text to show. Both strings are built once, when the object is first used, and
 * nothing changes afterwards, so the calls need no particular order.
 */
package app.dodo.dalnetro.settings

/**
 * A singleton with no mutable state. Its only data are the two read-only strings below. Both are
 * created during the object's one-time initialisation under the JVM class-initialisation rules, so
 * every caller, including concurrent first callers, gets the same two string instances.
 */
object PrivacyPolicy {
    /**
     * A raw string, so backslashes are kept literally and need no escaping. A dollar sign followed
     * by a name or a brace would still be read as a template, so it would have to be written as
     * ${'$'} if it were ever added. trimIndent drops the blank first and last lines that the
     * opening and closing quotes create. It then removes the indent shared by all non-blank lines.
     * That shared indent is zero here because every line starts at the left margin, so the text
     * comes out exactly as written, with the blank lines between sections kept as paragraph
     * breaks.
     */
    val russianPolicy: String = """
Политика конфиденциальности DoDo APP для Android
Обновлено: 6 декабря 2026 г.

DoDo APP — приложение для защищённого соединения на ядре DoDo. Оно создаёт защищённое соединение через системные сетевые API Android. Конфигурацию подключения вы добавляете сами: ключ или ссылку на ваш сервер. Приложение не продаёт доступ к чужим серверам и не управляет правилами, по которым ваш сервер обрабатывает данные.

1. Данные на устройстве
Добавленные ключи и ссылки конфигураций, конфигурации серверов, настройки, выбранный сервер, аватар, результаты пинга и проверки после подключения, локальные журналы и статистика выбора серверов хранятся на устройстве. Там же хранятся загруженные логотипы, оформление и сторис сервисов. Приложение само не синхронизирует ключи с облаком DoDo. Локальные данные подчиняются настройкам резервного копирования Android; защищённое хранилище диагностики и его ключи доступа исключены из системных резервных копий. Ссылки конфигураций могут содержать данные доступа: не публикуйте их и не передавайте посторонним.

2. Запросы к вашему серверу
При добавлении и обновлении конфигурации ваш сервер (адрес из добавленной вами конфигурации) технически видит IP-адрес запроса. Для совместимости и учёта лимита устройств DoDo передаёт ему HWID, тип и версию ОС, производителя и модель устройства и версию приложения в HTTP-заголовках, включая User-Agent. На Android HWID основан на доступном приложению Android ID; при его недоступности используется сохранённый локальный идентификатор. Это отдельный идентификатор для ключа, а не идентификатор отчётов DoDo. Если у вашей конфигурации есть запасной адрес, запросы обновления могут идти и по нему. Используйте доверенные HTTPS-ссылки: импорт по HTTP не обеспечивает шифрование ссылки и заголовков при передаче. Пароли и ключи из конфигурации используются для выбранного подключения. Сервер, конфигурацию которого вы добавили, обрабатывает полученные данные по своим правилам; DoDo не устанавливает срок их хранения.

3. Защищённое соединение и содержимое трафика
Защищённый трафик проходит через выбранный вами сервер. DoDo не собирает для разработчика историю посещений, содержимое трафика, сообщения, файлы или DNS-запросы. Ваш сервер может технически обрабатывать соединения в рамках своей работы. Локальные проверки DNS/HTTPS/скорости и пинг обращаются к соответствующим тестовым адресам; эти сервисы видят обычные сетевые данные запроса.

4. Проверка после подключения
После каждого нового подключения приложение проверяет, что выбранный сервер пропускает трафик: через защищённое соединение отправляется один HTTPS-запрос к cp.cloudflare.com или connectivitycheck.gstatic.com, не более двух попыток. Эти сервисы видят адрес вашего сервера и обычные данные запроса; ключи, ссылки и HWID в запрос не входят. Результат хранится только на устройстве: сервер, через который трафик не прошёл, отмечается как недоступный на 12 часов, пока следующая проверка не пройдёт. Если включено «Автопереключение сервера», при сбое приложение может само подключить другой сервер из ваших конфигураций.

5. Оформление и сторис сервиса
Если сервис подключён к DoDo и передаёт свой идентификатор, приложение загружает его публичный логотип, оформление и сторис с сервера DoDo (api.service.example). Чтобы подтвердить, что на устройстве есть ключ этого сервиса, приложение отправляет на сервер DoDo идентификатор сервиса, HTTPS-домен конфигурации, случайный идентификатор установки с открытым ключом и подписью, а затем повторно запрашивает адрес конфигурации у вашего сервера с одноразовым проверочным заголовком. Ключи, ссылки конфигураций и HWID на сервер DoDo не передаются. Загруженные изображения и сторис хранятся на устройстве. Функцию можно отключить для всех ключей или для отдельного ключа: «Настройки → Политика конфиденциальности → Оформление и сторис».

6. Необязательная отправка диагностики
Отправка разработчику включается только после отдельного явного согласия. Она не требуется для добавления ключей или работы соединения и не включает запись живых логов. После согласия приложение может автоматически отправлять технические события ошибок и операций на защищённый сервер DoDo: api.service.example.

Отчёт содержит модель Android (Build.MODEL, не серийный номер и не имя владельца), версию Android и API, версию и build приложения, время события, этап операции, разрешённый код ошибки, тип сети, длительность операции и случайные идентификаторы установки/события/попытки. Дополнительные сведения ограничены безопасной категорией (ошибка соединения, сети или добавления ключа) и числовым кодом. HWID не используется как идентификатор диагностики.

Ключи и ссылки конфигураций, адреса и названия серверов, пароли, произвольный текст ошибок, стеки, содержимое трафика, DNS-запросы и живые логи в такие отчёты не входят. Сервер при HTTPS-соединении технически обрабатывает IP-адрес для доставки и защиты от злоупотреблений; IP не добавляется в диагностический отчёт.

События хранятся до 7 дней. Техническая запись установки удаляется после 30 дней неактивности. Доступ к отчётам в админке есть только у владельца DoDo, а не у владельцев серверов. Для предотвращения восстановления удалённых данных сервер сохраняет контрольные хеши отзыва согласия без содержимого отчётов.

7. Отзыв согласия на диагностику и удаление
В разделе «Настройки → Для опытных пользователей → Логи → Отправка диагностики» можно отключить отправку и запросить удаление отчётов. Сбор новых событий прекращается сразу, локальная очередь очищается. Если связи нет, в защищённом хранилище временно остаётся только информация, необходимая для повторной попытки удаления; серверные данные удаляются после подтверждённого запроса. До подтверждения удаления новые отчёты не отправляются. Удаление приложения само по себе не гарантирует немедленное удаление серверных данных: по возможности сначала дождитесь подтверждения в этом разделе. Для обращения в поддержку можно сообщить диагностический код, не отправляя ключ.

8. Уведомления
Локальные уведомления об окончании ключа или состоянии приложения настраиваются на устройстве; напоминания об окончании ключа приходят, только если вы включили уведомления в приложении. Необязательные удалённые сообщения через Firebase Cloud Messaging (Google) включаются отдельно с вашего согласия и разрешения Android. Для доставки Google обрабатывает идентификатор установки/FCM-токен и технические данные устройства и приложения. Чтобы доставлять уведомления от вашего сервера, конфигурацию которого вы добавили и чей идентификатор подтверждён, приложение подключает это устройство к каналу уведомлений этого сервера в Firebase Cloud Messaging. DoDo не передаёт вашему серверу FCM-токен или адрес устройства. Это можно отключить в «Настройки → Уведомления от сервиса»; при отключении уведомлений в приложении устройство покидает и эти каналы. Ключи, конфигурации, выбранные серверы и защищённый трафик в FCM не отправляются. Удалённые уведомления можно отключить в приложении и системных настройках. Они не дают владельцам серверов доступ к вашим диагностическим отчётам.

9. Камера, буфер обмена и обмен ключами
Камера и выбранное изображение используются для распознавания QR-кода; ключ можно также добавить из буфера обмена. Кадры камеры и содержимое буфера не входят в отчёты разработчику. При показе QR-кода или копировании ссылки для передачи другому человеку вы раскрываете секрет ключа получателю — делитесь им только осознанно.

10. Геоданные и внешние ресурсы
Встроенные GeoIP/GeoSite — наборы правил маршрутизации, а не сбор вашей GPS-геолокации. При проверке и скачивании обновлений приложение обращается к GitHub/Loyalsoldier, а для правил маршрутизации вашего сервера — к указанным в них адресам; ссылки конфигураций и HWID в эти запросы не добавляются. Логотипы, тестовые URL и открываемые вами сайты/Telegram могут обращаться к сторонним хостам, которые видят сетевые данные запроса и применяют собственные политики.

11. Аналитика DoDo
Статистика помогает улучшать DoDo на разных устройствах и понимать, с какими защищёнными сетями используется приложение. Она не зависит от диагностики ошибок и настраивается отдельно.
Если вы не выбирали иначе, статистика может включиться, когда у ключа появляется допустимое публичное название сервиса, на основании условий, заявленных оператором DoDo и владельцами серверов. DoDo не проверяет принятие этих условий в боте и не записывает автоматическую активацию как ваше нажатие «Да». Ваш прежний выбор и запросы удаления сохраняются. Изменить настройку или удалить статистику можно здесь: «Настройки → Политика конфиденциальности → Аналитика DoDo»; при ручном включении приложение спрашивает подтверждение.
В DoDo (api.service.example) отправляются: публичные названия защищённых сетей (серверов) из profile-title и очищенные контакты поддержки из support-url, модель устройства, версия Android, версия и сборка приложения, число сохранённых конфигураций и отдельный случайный идентификатор установки с подписью. Если ваш сервер передаёт идентификатор сети, отправляются также этот идентификатор и HTTPS-домен, с которого получена конфигурация. Владелец сервера видит только сводную статистику по своему идентификатору, без идентификаторов отдельных установок. Это не подтверждение оплаты, личности пользователя или работающего соединения.
Не отправляются ключи доступа, ссылки и токены конфигураций, полные конфигурации подключения, выбранные серверы, содержимое трафика, история посещений, имя устройства и HWID; IP-адрес в отчёт не добавляется.
Для всех сетей вместе — не более двух попыток отправки за любые 24 часа, с интервалом не менее 12 часов, и только пока приложение открыто; сбой сервера статистики не мешает соединению.
Статистика хранится до 30 дней и доступна владельцу DoDo; публичное название и поддержка не доказывают принадлежность сервера. После удаления остаётся только короткая служебная запись, чтобы удалённые данные не появились снова. Если сервер недоступен, запрос удаления ожидает подтверждения, а новые отчёты не отправляются. Отключение статистики не влияет на ключи и соединение.

12. Локальное удаление и связь
Ключи можно удалить в приложении, а пользовательские настройки и ключи — через «Сбросить настройки». Сброс также прекращает отправку диагностики и запрашивает удаление отчётов; при отсутствии сети подтверждение удаления ожидается отдельно. Для явного контроля отправки и удаления используйте разделы диагностики и «Аналитика DoDo». Настройки системных уведомлений доступны в Android. Удаление приложения не меняет ваш доступ на сервере. Мы не продаём данные приложения и не используем их для рекламы или рекламного профилирования.

По вопросам обработки или удаления данных: https://contact.example/support
""".trimIndent()

    /**
     * The English counterpart of russianPolicy. It has the same twelve numbered sections in the
     * same order and is built with the same raw-string and trimIndent handling. policyFor returns
     * exactly one of the two texts for a given tag, so a wording change made in only one of them
     * means readers of the two languages see different terms. The section numbers are plain text,
     * so inserting or reordering a section means renumbering by hand in both strings.
     */
    val englishPolicy: String = """
DoDo APP Privacy Policy for Android
Last updated: 6 December 2026

DoDo APP is a secure-connection app built on the DoDo core. It creates a secure connection using Android's system networking APIs. You add the connection configuration yourself: a key or a link to your server. The app does not sell access to anyone's servers or control how your server handles data.

1. Data on your device
Added keys and configuration links, server configurations, settings, selected server, avatar, ping and post-connection check results, local logs and server-selection statistics are stored on your device, as are downloaded service logos, branding and stories. The app does not itself synchronize keys to DoDo cloud storage. Local data is subject to Android backup settings; protected diagnostic storage and its access credentials are excluded from system backups. Configuration links may contain access credentials: do not publish them or share them with people you do not trust.

2. Requests to your server
When you add or refresh a configuration, your server (the address in the configuration you added) necessarily sees the request's IP address. For compatibility and device limits, DoDo sends it a HWID, OS type/version, device manufacturer/model and app version in HTTP headers, including User-Agent. On Android the HWID is based on the Android ID available to the app; if unavailable, a saved local identifier is used. This key identifier is separate from DoDo diagnostic-report identifiers. If your configuration has a fallback address, update requests may also use it. Use trusted HTTPS links: importing over HTTP does not encrypt the link or its headers in transit. Passwords and keys in the configuration are used for your chosen connection. The server whose configuration you added handles the information it receives under its own rules; DoDo does not determine its retention period.

3. Secure connection and traffic contents
Protected traffic passes through your selected server. DoDo does not collect browsing history, traffic contents, messages, files or DNS queries for the developer. Your server may necessarily process connections as part of its operation. Local DNS/HTTPS/speed checks and ping contact the selected test endpoints, which receive ordinary network request information.

4. Check after connecting
After each new connection the app checks that the selected server carries traffic: one HTTPS request goes through the secure connection to cp.cloudflare.com or connectivitycheck.gstatic.com, with at most two attempts. These services see your server's address and ordinary request information; keys, links and the HWID are not part of the request. The result stays on your device: a server that carried no traffic is marked unavailable for 12 hours, until a later check passes. With Server failover on, the app may connect another server from your configurations by itself after a failure.

5. Service branding and stories
If a service works with DoDo and supplies its identifier, the app loads that service's public logo, branding and stories from DoDo's server (api.service.example). To confirm that this device holds a key of that service, the app sends DoDo's server the service identifier, the configuration's HTTPS host, a random installation identifier with a public key and a signature, and then requests the configuration address from your server again with a one-time verification header. Keys, configuration links and the HWID are not sent to DoDo's server. Downloaded images and stories are stored on the device. You can turn this off for all keys or for a single key in Settings → Privacy Policy → Branding and stories.

6. Optional diagnostic reporting
Reporting to the developer starts only after separate, explicit consent. It is not required to add keys or to connect and does not enable live-log recording. After consent the app may automatically send technical error/operation events to DoDo's protected server: api.service.example.

A report contains the Android model (Build.MODEL, not a serial number or owner-assigned name), Android/API version, app version/build, event time, operation stage, an allowed error code, network type, operation duration and random installation/event/attempt identifiers. Additional details are limited to a safe category (connection, network or key error) and a numeric code. The HWID is not used as the diagnostic identifier.

Reports do not contain keys or configuration links, server addresses/names, passwords, arbitrary error messages, stacks, traffic contents, DNS queries or live logs. The HTTPS server necessarily processes the connecting IP address for delivery and abuse prevention; that IP is not added to the diagnostic report.

Events are retained for up to 7 days. The technical installation record is removed after 30 days of inactivity. Reports in the admin interface are available only to the DoDo owner, not to server owners. To prevent deleted data from being restored, the server retains control hashes of consent revocations without report contents.

7. Withdrawing diagnostic consent and deletion
In Settings → Advanced settings → Logs → Diagnostic reporting you can stop reporting and request report deletion. New collection stops immediately and the local queue is cleared. If the server is unreachable, protected storage temporarily retains only the information needed to retry deletion; server data is deleted after the request is acknowledged. No new reports are sent while deletion is pending. Uninstalling the app does not itself guarantee immediate server-side deletion: where possible, wait for deletion confirmation in this section first. You may give support your diagnostic support code without disclosing a key.

8. Notifications
Local key-expiry or app-status notifications are configured on the device; key-expiry reminders arrive only if you turned notifications on in the app. Optional remote messages using Firebase Cloud Messaging (Google) are enabled separately with your consent and Android permission. Google processes an installation identifier/FCM token and technical device/app data for delivery. To deliver notifications from your server whose configuration you added and whose identifier is verified, the app adds this device to that server's notification channel in Firebase Cloud Messaging. DoDo does not give your server the FCM token or the device's address. You can turn this off in Settings → Service notifications; turning notifications off in the app also leaves these channels. Keys, configurations, selected servers and protected traffic are not sent to FCM. Remote notifications can be disabled in the app and Android settings. They do not give server owners access to your diagnostic reports.

9. Camera, clipboard and key sharing
The camera and an image you select are used to read a QR code; a key can also be added from the clipboard. Camera frames and clipboard contents are not included in developer reports. Showing a key's QR code or copying its link for another person discloses the key's secret to the recipient—share it intentionally.

10. GeoData and external resources
Bundled GeoIP/GeoSite files are routing-rule datasets, not collection of your GPS location. Update checks/downloads contact GitHub/Loyalsoldier, and for your server's routing rules the addresses those rules name, without configuration links or HWID headers. Logos, test URLs and websites/Telegram links you open can contact third-party hosts, which receive network request information and apply their own policies.

11. DoDo analytics
Statistics help us improve DoDo on different devices and understand which secure networks the app is used with. They are separate from error diagnostics and have their own setting.
Unless you have chosen otherwise, statistics may start when a key gets an eligible public service name, under terms declared by the DoDo operator and server owners. DoDo does not verify acceptance in a bot or record automatic activation as an in-app Yes. Your previous choice and deletion requests are preserved. You can change this setting or delete statistics in Settings → Privacy Policy → DoDo analytics; turning it on by hand asks for your confirmation.
Sent to DoDo (api.service.example): public names of the secure networks (servers) from profile-title and sanitized support contacts from support-url, device model, Android version, app version and build, the number of saved configurations, and an independent random installation identifier with a signature. If your server provides a network identifier, that identifier and the HTTPS host that issued the configuration are also sent. A server owner sees only aggregate statistics for their own identifier, without individual installation identifiers. This does not prove payment, a person's identity or a working connection.
Access keys, configuration links and tokens, full connection configurations, selected servers, traffic contents, browsing history, device name and HWID are not sent; no IP address is added to the report.
At most two upload attempts across all networks in any 24 hours, at least 12 hours apart, and only while the app is open; a failure of the statistics server never affects the connection.
Statistics are kept for up to 30 days and are available to the DoDo owner; a public name or support contact does not establish server ownership. After deletion, only a small record is kept to prevent deleted data from being added again. If the server is unavailable, deletion awaits acknowledgement and no new reports are sent. Turning statistics off does not affect keys or the connection.

12. Local deletion and contact
Keys can be deleted in the app. Reset settings removes user settings and keys. It also stops diagnostic reporting and requests report deletion; deletion acknowledgement remains pending if the server is unreachable. Use the diagnostics section and DoDo analytics to explicitly control reporting and deletion. System notification controls are available in Android settings. Uninstalling the app does not change your access on the server. We do not sell app data or use it for advertising or advertising profiles.

Data-processing/deletion questions: https://contact.example/support
""".trimIndent()

    // Picks the Russian text for any "ru" language tag (e.g. "ru", "ru-RU", "ru_RU"), English otherwise.
    fun policyFor(language: String): String = when (language.lowercase().split('-', '_').first()) {
        "ru" -> russianPolicy
        else -> englishPolicy
    }
}
