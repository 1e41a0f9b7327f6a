/*
 * Four status levels whose ordinals run GOOD 0, WARN 1, BAD 2, MUTED 3.
 */
package app.dodo.dalnetro.home;

public enum StatusLevel {
    GOOD,
    WARN,
    BAD,
    MUTED
}
