/*
 * Turns each concrete import error into one user-facing sentence in Russian or English. localize
 * tests the runtime subclass in a fixed order. ResourceError defers to BlockRules, ErrorCodeResult
 * and MessageError get fixed texts, and LoadFailedResult picks a text by the ordinal of its
 * failure value. Any other subclass reaches the throw, so a new subclass needs its own branch
 * here.
 */
package app.subscription;

import app.layout.BlockRules;

// A user-facing import error whose text is chosen per concrete case.
public abstract class LocalizedError {
    /**
     * The flag only chooses between the two languages; false always yields English, and in the
     * ResourceError branch it becomes the language code passed on.
     */
    public final String localize(boolean russian) {
        if (this instanceof ResourceError) {
            kotlin.text.Regex pattern = BlockRules.INSTANCE.getHexHashPattern();
            ResourceError resourceError = (ResourceError) this;
            String str = russian ? "ru" : "en";
            // The Rule stored in the error decides the message; the third argument is always null
            // here.
            return BlockRules.INSTANCE.localizedMessage(resourceError.cause, str, null);
        }
        // Nothing from an ErrorCodeResult is read; every instance maps to the protected-link text.
        if (this instanceof ErrorCodeResult) {
            if (russian) {
                return "Не удалось открыть защищённую ссылку. Обновите DoDo или запросите новую ссылку.";
            }
            return "The protected link could not be opened. Update DoDo or ask for a new link.";
        }
        // The stored message is not shown; every MessageError gets the same generic sentence.
        if (this instanceof MessageError) {
            if (russian) {
                return "Не удалось добавить или обновить ключ. Проверьте ссылку и повторите. Прежние данные сохранены.";
            }
            return "The key could not be added or updated. Check the link and try again. Previous data was kept.";
        }
        // LoadFailedResult is the last handled case, so anything failing this check is an
        // unhandled subclass.
        if (!(this instanceof LoadFailedResult)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        // Selection uses the numeric ordinal, so the failure type's constant order must stay in
        // step with these labels; for example ordinal 9 gives the timeout text, while ordinal 3
        // falls to the default.
        switch (((LoadFailedResult) this).getFailure().ordinal()) {
            case 1:
                if (russian) {
                    return "Не удалось связаться с сервером ключа. Проверьте интернет и повторите. Прежние данные сохранены.";
                }
                return "The key server could not be reached. Check your connection and try again. Previous data was kept.";
            case 2:
                if (russian) {
                    return "Не удалось проверить сертификат сервера ключа. Проверка безопасности не отключалась. Обратитесь в поддержку сервиса.";
                }
                return "The key server certificate could not be verified. Security checks were not disabled. Contact the service's support.";
            case 4:
                if (russian) {
                    return "Сервису нужен идентификатор устройства. Обратитесь в поддержку.";
                }
                return "The service requires a device identifier. Contact support.";
            case 5:
                if (russian) {
                    return "Достигнут лимит устройств ключа. Обратитесь в поддержку сервиса.";
                }
                return "The device limit for this key has been reached. Contact the service's support.";
            case 6:
                if (russian) {
                    return "Ключ истёк или отключён. Проверьте его в сервисе, где вы его получили.";
                }
                return "The key has expired or is disabled. Check with the service you got it from.";
            case 7:
                if (russian) {
                    return "Конфигурация несовместима или повреждена. Прежние данные сохранены.";
                }
                return "The configuration is unsupported or invalid. Previous data was kept.";
            case 8:
                if (russian) {
                    return "Ответ сервера слишком большой. Прежние данные сохранены.";
                }
                return "The server response is too large. Previous data was kept.";
            case 9:
                if (russian) {
                    return "Сервер ключа не ответил вовремя. Прежние данные сохранены. Попробуйте позже.";
                }
                return "The key server did not respond in time. Previous data was kept. Try again later.";
            case 12:
                if (russian) {
                    return "Загрузка отменена.";
                }
                return "Loading cancelled.";
            case 13:
                if (russian) {
                    return "Не удалось прочитать защищённый ключ. Запросите ссылку для DoDo у сервиса. Прежние данные сохранены.";
                }
                return "The protected key could not be read. Ask the service for a DoDo link. Previous data was kept.";
            case 14:
                if (russian) {
                    return "Резервный адрес не подтвердил сервис ключа. Прежние данные сохранены.";
                }
                return "The backup address did not confirm the key's service. Previous data was kept.";
            // Ordinals without their own case, such as 0, 3, 10 and 11, all share this generic
            // connection message.
            default:
                if (russian) {
                    return "Не удалось безопасно загрузить ключ. Проверьте интернет и повторите. Прежние данные сохранены.";
                }
                return "The key could not be loaded safely. Check your connection and try again. Previous data was kept.";
        }
    }
}
