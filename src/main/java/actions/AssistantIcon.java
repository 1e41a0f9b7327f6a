/*
 * Enumerates the glyph choices for assistant actions, eighteen in all.
 */
package actions;

/** Action glyphs. */
public enum AssistantIcon {
    BOLT, RETRY_FIND, NETWORK, TELEGRAM, CARD, SUPPORT, QR, REFRESH, POWER,
    CHECKED, UNCHECKED, SCAN, PASTE, RETRY, PAGE, OPEN, RESCUE, DISMISS
}
