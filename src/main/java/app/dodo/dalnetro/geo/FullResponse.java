/*
 * A checked 200 response for a geodata download (RangeResponses.parseResponse): the body is the
 * whole file, total is its declared content-length, or null when the server sent none.
 */
package app.dodo.dalnetro.geo;

public final class FullResponse extends RangeResponse {
    public final Long total;

    public FullResponse(Long total) {
        this.total = total;
    }
}
