/*
 * Two source kinds, whose ordinal order LinkKindSwitchMap relies on.
 */
package app.rescue;

public enum SourceKind {
    LINK,
    SUBSCRIPTION
}
