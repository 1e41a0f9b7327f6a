/*
 * Holds two translation tables, Russian and English, for the connection check texts, a
 * setting-save error and the geodata page's restore button. Each table is built once in the
 * static initializer from LocalePair entries that pair a lookup key with display text. Both list
 * the same 36 keys in the same order, so a key found in one table also exists in the other.
 * Placeholders such as @time, @host, @ms, @code, @mbps and @reason appear literally in the
 * values, and nothing here substitutes them.
 */
package app.dodo.dalnetro.geo;

import kotlin.Pair;
import java.util.Map;

public abstract class ConnectionCheckStrings {
    /**
     * Declared as Object, so the shown code fixes no collection type, and readers must cast to
     * whatever kotlin.collections.y_2.U returns.
     */
    public static final Map<String, String> ENGLISH;
    /**
     * Assigned after RUSSIAN in the static block; both fields are final and set exactly once.
     */
    public static final Map<String, String> RUSSIAN;

    static {
        // Any key added here must also go into ENGLISH with the same placeholders, because the
        // tables are kept in step: connection_check_last_run takes @time, dns_ok takes @host and
        // @ms, https_ok takes @host, @code and @ms, speed_ok and speed_slow take @mbps, the DNS,
        // HTTPS and speed fail keys take @reason, and current_check_ok takes @ms.
        RUSSIAN = kotlin.collections.MapsKt.mapOf(new Pair("unknown", "Неизвестно"), new Pair("connection_check_settings_title", "Проверить подключение"), new Pair("connection_check_settings_sub", "Диагностика DNS, HTTPS и скорости"), new Pair("connection_check_title", "Проверка подключения"), new Pair("connection_check_intro", "Запускайте после подключения VPN. Приложение проверит DNS, доступ HTTPS и скорость, затем подскажет, что может быть не так."), new Pair("connection_check_run", "Запустить проверку"), new Pair("connection_check_running", "Проверка…"), new Pair("connection_check_last_run", "Последняя проверка: @time"), new Pair("connection_check_dns", "DNS"), new Pair("connection_check_https", "HTTPS"), new Pair("connection_check_speed", "Скорость"), new Pair("connection_check_state_idle", "Не запускалось"), new Pair("connection_check_state_running", "Выполняется"), new Pair("connection_check_state_ok", "\u041e\u041a"), new Pair("connection_check_state_warn", "Предупреждение"), new Pair("connection_check_state_fail", "Ошибка"), new Pair("connection_check_dns_ok", "DNS работает через @host (@ms мс)."), new Pair("connection_check_dns_fail", "Ошибка DNS: @reason"), new Pair("connection_check_https_ok", "HTTPS доступен (@host, HTTP @code, @ms мс)."), new Pair("connection_check_https_fail", "Ошибка HTTPS: @reason"), new Pair("connection_check_speed_ok", "Примерная скорость: @mbps Мбит/с."), new Pair("connection_check_speed_slow", "Низкая скорость: @mbps Мбит/с."), new Pair("connection_check_speed_fail", "Тест скорости не прошёл: @reason"), new Pair("connection_check_recommendations", "Что делать дальше"), new Pair("connection_check_reco_dns", "Проверьте DNS/конфиг сервера, переподключите VPN и обновите ключ."), new Pair("connection_check_reco_https", "Попробуйте другой сервер. Если не поможет, проверьте умный роутинг и split tunnel."), new Pair("connection_check_reco_speed", "Сервер может быть перегружен или далеко. Переключитесь на более близкий/свободный."), new Pair("connection_check_reco_ok", "Подключение выглядит стабильным."), new Pair("current_check_button", "Проверить текущее подключение"), new Pair("current_check_running", "Проверяем…"), new Pair("current_check_failed", "Нет ответа. Повторите проверку или выберите другой тестовый URL."), new Pair("current_check_ok", "Тестовый ресурс ответил: @ms мс"), new Pair("current_check_note", "Проверка по текущим правилам VPN и URL из настроек пинга. Это не замер скорости."), new Pair("current_check_switch_sub", "Пока недоступно на Android."), new Pair("setting_save_failed", "Не удалось сохранить настройку"), new Pair("restore", "Вернуть предыдущие файлы"));
        // Holds the same 36 keys in the same order as RUSSIAN. There are five
        // connection_check_state keys, as many as ConnectionCheckState has constants, and four
        // connection_check_reco keys covering DNS, HTTPS, speed and the all-clear case. The
        // unknown key gives a fallback label, and setting_save_failed and the geodata page's restore
        // are the entries outside the connection check group.
        ENGLISH = kotlin.collections.MapsKt.mapOf(new Pair("unknown", "Unknown"), new Pair("connection_check_settings_title", "Check connection"), new Pair("connection_check_settings_sub", "DNS, HTTPS and speed diagnostics"), new Pair("connection_check_title", "Connection check"), new Pair("connection_check_intro", "Run this after VPN is connected. The app checks DNS, HTTPS access, and speed, then shows what may be wrong."), new Pair("connection_check_run", "Run check"), new Pair("connection_check_running", "Checking…"), new Pair("connection_check_last_run", "Last run: @time"), new Pair("connection_check_dns", "DNS"), new Pair("connection_check_https", "HTTPS"), new Pair("connection_check_speed", "Speed"), new Pair("connection_check_state_idle", "Not started"), new Pair("connection_check_state_running", "Running"), new Pair("connection_check_state_ok", "OK"), new Pair("connection_check_state_warn", "Warning"), new Pair("connection_check_state_fail", "Error"), new Pair("connection_check_dns_ok", "DNS works via @host (@ms ms)."), new Pair("connection_check_dns_fail", "DNS failed: @reason"), new Pair("connection_check_https_ok", "HTTPS is reachable (@host, HTTP @code, @ms ms)."), new Pair("connection_check_https_fail", "HTTPS failed: @reason"), new Pair("connection_check_speed_ok", "Approx speed: @mbps Mbps."), new Pair("connection_check_speed_slow", "Low speed: @mbps Mbps."), new Pair("connection_check_speed_fail", "Speed test failed: @reason"), new Pair("connection_check_recommendations", "What to do next"), new Pair("connection_check_reco_dns", "Check DNS/server config and reconnect VPN. Then update the key."), new Pair("connection_check_reco_https", "Try another server. If issue persists, check smart routing and split tunnel."), new Pair("connection_check_reco_speed", "Server is overloaded or distant. Switch to a closer or less loaded server."), new Pair("connection_check_reco_ok", "Connection looks healthy."), new Pair("current_check_button", "Check current connection"), new Pair("current_check_running", "Checking…"), new Pair("current_check_failed", "No response. Try again or choose another test URL."), new Pair("current_check_ok", "Test resource responded: @ms ms"), new Pair("current_check_note", "Uses the current VPN rules and the URL in Ping settings. This is not a speed test."), new Pair("current_check_switch_sub", "Not yet available on Android."), new Pair("setting_save_failed", "Unable to save the setting"), new Pair("restore", "Restore previous files"));
    }

}
