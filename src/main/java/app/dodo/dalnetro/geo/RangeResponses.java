/*
 * Checks HTTP responses for geo data before their bodies are used, and sorts failures into
 * retryable or final. parseResponse rejects unusual encoding and length headers, then returns a
 * FullResponse for a 200 or a ContentRange for a 206 that exactly continues from a requested
 * offset. When a validator is given, it throws ProviderGeoChangedAction if the response shows the
 * resource changed. extractEtag picks a validator of the same two kinds that parseResponse
 * compares. Every other rejection goes through throwInvalidResponse as a ProviderGeoException with
 * code provider_geo_response.
 */
package app.dodo.dalnetro.geo;

import app.dodo.dalnetro.ResponseHeaders;
import app.common.Utils;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class RangeResponses {
    /**
     * Each number is capped at 12 digits so Long.parseLong cannot overflow; a matching value looks
     * like "bytes 100-199/200".
     */
    public static final Regex CONTENT_RANGE_PATTERN = new Regex("^bytes ([0-9]{1,12})-([0-9]{1,12})/([0-9]{1,12})$");
    public static final Regex DIGITS_PATTERN = new Regex("^[0-9]{1,12}$");
    public static boolean isRetryable(Exception exception) {
        // Checked first, so a changed resource is never retried, whatever else its type extends.
        if (exception instanceof ProviderGeoChangedAction) {
            return false;
        }
        if (exception instanceof ProviderGeoException) {
            String code = ((ProviderGeoException) exception).getCode();
            // Only the timeout and network codes are retried; oversized, response and any other
            // codes are final.
            return SetsKt.setOf(new String[]{"provider_geo_timeout", "provider_geo_network"}).contains(code);
        }
        return exception instanceof IOException;
    }

    /**
     * Validates the response headers: a 200 yields a full response, a 206 a
     * checked append range starting at {@code requestedStart}.
     */
    public static RangeResponse parseResponse(int status, ResponseHeaders headers, long requestedStart, String expectedEtag) {
        List<String> contentEncodings = (List<String>) headers.get("content-encoding");
        List<String> contentLengths = (List<String>) headers.get("content-length");
        List<String> transferEncodings = (List<String>) headers.get("transfer-encoding");

        // A content-encoding header is allowed only as one value equal to "identity" after
        // trimming and lowercasing, so any compressed body is rejected; an absent header passes.
        if (contentEncodings != null && (contentEncodings.size() != 1
                || !Utils.equalsLowercased(StringsKt.trim((CharSequence) (String) CollectionsKt.first(contentEncodings)).toString(), Locale.ROOT, "toLowerCase(...)", "identity"))) {
            throwInvalidResponse();
        }
        if (contentLengths != null) {
            if (contentLengths.size() != 1) {
                throwInvalidResponse();
            }
            String lengthText = StringsKt.trim((CharSequence) (String) CollectionsKt.first(contentLengths)).toString();
            // Digits only, which excludes signs, blanks and comma-joined lists.
            if (!DIGITS_PATTERN.matches(lengthText)) {
                throwInvalidResponse();
            }
        }
        // Declaring both a length and a transfer encoding is rejected as conflicting framing.
        if (contentLengths != null && transferEncodings != null) {
            throwInvalidResponse();
        }
        if (transferEncodings != null && (transferEncodings.size() != 1
                || !Utils.equalsLowercased(StringsKt.trim((CharSequence) (String) CollectionsKt.first(transferEncodings)).toString(), Locale.ROOT, "toLowerCase(...)", "chunked"))) {
            throwInvalidResponse();
        }

        // This parse cannot fail here, because the digit check above already limited the value to
        // 1 to 12 digits.
        Long contentLengthLong = contentLengths != null
                ? Long.parseLong(StringsKt.trim((CharSequence) (String) CollectionsKt.first(contentLengths)).toString())
                : null;
        if (status == 200) {
            // 67108864 is 64 MiB; a 200 without content-length skips this cap.
            if (contentLengthLong != null && contentLengthLong > 67108864L) {
                throw new ProviderGeoException("provider_geo_oversized");
            }
            return new FullResponse(contentLengthLong);
        }
        if (status == 206) {
            // A 206 is accepted only for a request that started past byte 0, and it must carry an
            // explicit length and no transfer encoding.
            if (requestedStart <= 0L || transferEncodings != null || contentLengthLong == null) {
                throwInvalidResponse();
            }

            List<String> rangeHeaders = (List<String>) headers.get("content-range");
            String rangeValue = rangeHeaders != null
                    ? (String) CollectionsKt.firstOrNull(rangeHeaders)
                    : null;
            String rangeText = rangeValue != null ? StringsKt.trim((CharSequence) rangeValue).toString() : null;
            MatchResult match = rangeText != null ? CONTENT_RANGE_PATTERN.matchEntire(rangeText) : null;
            if (match == null) {
                throwInvalidResponse();
            }

            Iterable<String> rangeGroups = CollectionsKt.drop(match.getGroupValues(), 1);
            List<Long> numbers = new ArrayList<>();
            for (String group : rangeGroups) {
                numbers.add(Long.parseLong(group));
            }
            // The three captured numbers are start, end and total, in header order.
            long start = numbers.get(0);
            long end = numbers.get(1);
            long total = numbers.get(2);
            // The range must begin at requestedStart, reach the last byte, match content-length
            // and stay within the cap; for example, requestedStart 100 with "bytes 100-199/200"
            // and length 100 passes, while "bytes 100-149/200" fails.
            if (start != requestedStart
                    || end != total - 1L
                    || (end - start + 1L) != contentLengthLong
                    || total > 67108864L) {
                throwInvalidResponse();
            }

            if (expectedEtag != null) {
                List<String> etagHeaders = (List<String>) headers.get("etag");
                String etagValue = etagHeaders != null
                        ? (String) CollectionsKt.firstOrNull(etagHeaders)
                        : null;
                String responseEtag = etagValue != null ? StringsKt.trim((CharSequence) etagValue).toString() : null;

                List<String> lastModifiedHeaders = (List<String>) headers.get("last-modified");
                String lastModifiedValue = lastModifiedHeaders != null
                        ? (String) CollectionsKt.firstOrNull(lastModifiedHeaders)
                        : null;
                String responseLastModified = lastModifiedValue != null
                        ? StringsKt.trim((CharSequence) lastModifiedValue).toString()
                        : null;

                // A quoted or W/ value is compared with the response ETag, and any other value
                // with Last-Modified; in both cases a missing response header does not count as a
                // change.
                if (expectedEtag.startsWith("\"") || expectedEtag.startsWith("W/")) {
                    if (responseEtag != null && !responseEtag.equals(expectedEtag)) {
                        throw new ProviderGeoChangedAction();
                    }
                } else if (responseLastModified != null && !responseLastModified.equals(expectedEtag)) {
                    throw new ProviderGeoChangedAction();
                }
            }
            return new ContentRange(start, total);
        }

        throwInvalidResponse();
        // Reached only in form, since throwInvalidResponse always throws; Java cannot see that, so
        // it needs a return.
        return null;
    }

    /**
     * Returns the response's validator, or {@code null} when it has none that
     * is acceptable: a strong ETag of at most 256 printable ASCII characters is
     * preferred, else a Last-Modified of at most 64. Weak ETags ({@code W/...})
     * are skipped and fall back to Last-Modified.
     */
    public static String extractEtag(ResponseHeaders headers) {
        List<String> etagValues = (List<String>) headers.get("etag");
        String rawEtag = etagValues != null
                ? (String) CollectionsKt.firstOrNull(etagValues)
                : null;
        String etag = rawEtag != null ? StringsKt.trim((CharSequence) rawEtag).toString() : null;
        // A weak ETag falls through even when it is short and printable.
        if (etag != null
                && !etag.startsWith("W/")
                && etag.length() <= 256
                && isPrintableAscii(etag)) {
            return etag;
        }

        List<String> modifiedValues = (List<String>) headers.get("last-modified");
        String rawModified = modifiedValues != null
                ? (String) CollectionsKt.firstOrNull(modifiedValues)
                : null;
        String lastModified = rawModified != null ? StringsKt.trim((CharSequence) rawModified).toString() : null;
        // The 64-character limit here is stricter than the 256 cap inside isPrintableAscii.
        if (lastModified != null && lastModified.length() <= 64 && isPrintableAscii(lastModified)) {
            return lastModified;
        }
        return null;
    }

    public static boolean isPrintableAscii(String value) {
        // Null, empty or over-256 values fail before any character is looked at.
        if (value == null || value.length() <= 0 || value.length() > 256) return false;
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            // Only characters 0x20 through 0x7E pass; tab, DEL and all non-ASCII fail.
            if (' ' > c || c >= '\u007f') {
                return false;
            }
        }
        return true;
    }

    /**
     * Declared void but always throws, so code after a call runs only when the check passed.
     */
    public static final void throwInvalidResponse() {
        throw new ProviderGeoException("provider_geo_response");
    }

    // The names GeoDataProvider calls these checks by.
    public static RangeResponse classify(int status, ResponseHeaders headers, long requestedStart, String expectedEtag) {
        return parseResponse(status, headers, requestedStart, expectedEtag);
    }

    public static String etagOf(ResponseHeaders headers) {
        return extractEtag(headers);
    }

    public static boolean isValidEtag(String value) {
        return isPrintableAscii(value);
    }
}
