/*
 * The kind of a checked geodata response (RangeResponses.parseResponse): a FullResponse for a 200
 * or a ContentRange that continues a partial download. The shrinker merged this base into the
 * settings kit's GeoUtils; it stands here on its own.
 */
package app.dodo.dalnetro.geo;

public abstract class RangeResponse {
}
