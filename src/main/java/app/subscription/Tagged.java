/*
 * FetchResult variant carrying a text value and an enabled flag, both fixed at construction.
 */
package app.subscription;

public final class Tagged
        extends FetchResult {
    public final String text;
    public final boolean enabled;

    public Tagged(String str, boolean enabled) {
        this.text = str;
        this.enabled = enabled;
    }
}
