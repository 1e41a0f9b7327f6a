/*
 * Pairs a JSON object with a text value, both held as given.
 */
package app.dodo.dalnetro.geo;

import org.json.JSONObject;

public final class CaptureState {
    public final JSONObject json;
    public final String text;

    public CaptureState(JSONObject json, String text) {
        this.json = json;
        this.text = text;
    }
}
