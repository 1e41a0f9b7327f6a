/*
 * Holds two translation tables, Russian and English, for the connection check texts and a
 * setting-save error. Each table is built once in the static initializer from LocalePair entries
 * that pair a lookup key with display text. Both list the same 35 keys in the same order, so a key
 * found in one table also exists in the other. Placeholders such as @time, @host, @ms, @code,
 * @mbps and @reason appear literally in the values, and nothing here substitutes them.
 */
package app.dodo.dalnetro.geo;

import locale.LocalePair;

public abstract class ConnectionCheckStrings {
    /**
     * Declared as Object, so the shown code fixes no collection type, and readers must cast to
     * whatever kotlin.collections.y_2.U returns.
     */
    public static final Object ENGLISH;
    /**
     * Assigned after RUSSIAN in the static block; both fields are final and set exactly once.
     */
    public static final Object RUSSIAN;

    static {
        // Any key added here must also go into ENGLISH with the same placeholders, because the
        // tables are kept in step: connection_check_last_run takes @time, dns_ok takes @host and
        // @ms, https_ok takes @host, @code and @ms, speed_ok and speed_slow take @mbps, the DNS,
        // HTTPS and speed fail keys take @reason, and current_check_ok takes @ms.
        RUSSIAN = kotlin.collections.y_2.U(new LocalePair("unknown", "Неизвестно"), new LocalePair("connection_check_settings_title", "Проверить подключение"), new LocalePair("connection_check_settings_sub", "Диагностика DNS, HTTPS и скорости"), new LocalePair("connection_check_title", "Проверка подключения"), new LocalePair("connection_check_intro", "Запускайте после подключения VPN. Приложение проверит DNS, доступ HTTPS и скорость, затем подскажет, что может быть не так."), new LocalePair("connection_check_run", "Запустить проверку"), new LocalePair("connection_check_running", "Проверка…"), new LocalePair("connection_check_last_run", "Последняя проверка: @time"), new LocalePair("connection_check_dns", "DNS"), new LocalePair("connection_check_https", "HTTPS"), new LocalePair("connection_check_speed", "Скорость"), new LocalePair("connection_check_state_idle", "Не запускалось"), new LocalePair("connection_check_state_running", "Выполняется"), new LocalePair("connection_check_state_ok", "\u041e\u041a"), new LocalePair("connection_check_state_warn", "Предупреждение"), new LocalePair("connection_check_state_fail", "Ошибка"), new LocalePair("connection_check_dns_ok", "DNS работает через @host (@ms мс)."), new LocalePair("connection_check_dns_fail", "Ошибка DNS: @reason"), new LocalePair("connection_check_https_ok", "HTTPS доступен (@host, HTTP @code, @ms мс)."), new LocalePair("connection_check_https_fail", "Ошибка HTTPS: @reason"), new LocalePair("connection_check_speed_ok", "Примерная скорость: @mbps Мбит/с."), new LocalePair("connection_check_speed_slow", "Низкая скорость: @mbps Мбит/с."), new LocalePair("connection_check_speed_fail", "Тест скорости не прошёл: @reason"), new LocalePair("connection_check_recommendations", "Что делать дальше"), new LocalePair("connection_check_reco_dns", "Проверьте DNS/конфиг сервера, переподключите VPN и обновите ключ."), new LocalePair("connection_check_reco_https", "Попробуйте другой сервер. Если не поможет, проверьте умный роутинг и split tunnel."), new LocalePair("connection_check_reco_speed", "Сервер может быть перегружен или далеко. Переключитесь на более близкий/свободный."), new LocalePair("connection_check_reco_ok", "Подключение выглядит стабильным."), new LocalePair("current_check_button", "Проверить текущее подключение"), new LocalePair("current_check_running", "Проверяем…"), new LocalePair("current_check_failed", "Нет ответа. Повторите проверку или выберите другой тестовый URL."), new LocalePair("current_check_ok", "Тестовый ресурс ответил: @ms мс"), new LocalePair("current_check_note", "Проверка по текущим правилам VPN и URL из настроек пинга. Это не замер скорости."), new LocalePair("current_check_switch_sub", "Пока недоступно на Android."), new LocalePair("setting_save_failed", "Не удалось сохранить настройку"));
        // Holds the same 35 keys in the same order as RUSSIAN. There are five
        // connection_check_state keys, as many as ConnectionCheckState has constants, and four
        // connection_check_reco keys covering DNS, HTTPS, speed and the all-clear case. The
        // unknown key gives a fallback label, and setting_save_failed is the one entry outside the
        // connection check group.
        ENGLISH = kotlin.collections.y_2.U(new LocalePair("unknown", "Unknown"), new LocalePair("connection_check_settings_title", "Check connection"), new LocalePair("connection_check_settings_sub", "DNS, HTTPS and speed diagnostics"), new LocalePair("connection_check_title", "Connection check"), new LocalePair("connection_check_intro", "Run this after VPN is connected. The app checks DNS, HTTPS access, and speed, then shows what may be wrong."), new LocalePair("connection_check_run", "Run check"), new LocalePair("connection_check_running", "Checking…"), new LocalePair("connection_check_last_run", "Last run: @time"), new LocalePair("connection_check_dns", "DNS"), new LocalePair("connection_check_https", "HTTPS"), new LocalePair("connection_check_speed", "Speed"), new LocalePair("connection_check_state_idle", "Not started"), new LocalePair("connection_check_state_running", "Running"), new LocalePair("connection_check_state_ok", "OK"), new LocalePair("connection_check_state_warn", "Warning"), new LocalePair("connection_check_state_fail", "Error"), new LocalePair("connection_check_dns_ok", "DNS works via @host (@ms ms)."), new LocalePair("connection_check_dns_fail", "DNS failed: @reason"), new LocalePair("connection_check_https_ok", "HTTPS is reachable (@host, HTTP @code, @ms ms)."), new LocalePair("connection_check_https_fail", "HTTPS failed: @reason"), new LocalePair("connection_check_speed_ok", "Approx speed: @mbps Mbps."), new LocalePair("connection_check_speed_slow", "Low speed: @mbps Mbps."), new LocalePair("connection_check_speed_fail", "Speed test failed: @reason"), new LocalePair("connection_check_recommendations", "What to do next"), new LocalePair("connection_check_reco_dns", "Check DNS/server config and reconnect VPN. Then update the key."), new LocalePair("connection_check_reco_https", "Try another server. If issue persists, check smart routing and split tunnel."), new LocalePair("connection_check_reco_speed", "Server is overloaded or distant. Switch to a closer or less loaded server."), new LocalePair("connection_check_reco_ok", "Connection looks healthy."), new LocalePair("current_check_button", "Check current connection"), new LocalePair("current_check_running", "Checking…"), new LocalePair("current_check_failed", "No response. Try again or choose another test URL."), new LocalePair("current_check_ok", "Test resource responded: @ms ms"), new LocalePair("current_check_note", "Uses the current VPN rules and the URL in Ping settings. This is not a speed test."), new LocalePair("current_check_switch_sub", "Not yet available on Android."), new LocalePair("setting_save_failed", "Unable to save the setting"));
    }

}
