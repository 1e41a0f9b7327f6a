/*
 * Enumerates the intents an assistant button can trigger, from finding a server to dismissing a
 * rescue.
 */
package actions;

/** Intent an assistant button maps to. */
enum AssistantActionKind { FIND_SERVER, CHECK_CONNECTION, RENEW,
        SUPPORT, SHARE, REFRESH, CONNECT, CHOOSE, SCAN_QR, PASTE,
        TROUBLE_RETRY, TROUBLE_SCAN, TROUBLE_PASTE, OPEN_PAGE,
        RESCUE_TRY, RESCUE_DISMISS }
