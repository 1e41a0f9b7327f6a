/*
 * Four notice categories; declaration order fixes each constant's ordinal.
 */
package app.subscription;

public enum NoticeKind {
    EXPIRY,
    INFO,
    ACCOUNT,
    BLOCKED;
}
