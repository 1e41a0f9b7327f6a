/*
 * Regexes that find text to hide: proxy-scheme URIs, http(s) URLs, authorization and cookie header
 * lines, Bearer or Basic credentials, secret-named JSON fields and key/value pairs, UUIDs and
 * email addresses.
 */
package app.diagnostics;

import regex.RegexPattern;

public abstract class RedactionPatterns {

    public static final RegexPattern PROXY_URI_PATTERN = new RegexPattern("\\b(?:vless|vmess|trojan|ss|socks5?|hy2|hysteria2|wg|wireguard|awg|amneziawg|dodo|happ)://[^\\s]+", 0);

    public static final RegexPattern HTTP_URL_PATTERN = new RegexPattern("\\bhttps?://[^\\s\"<>]+", 0);

    public static final RegexPattern AUTH_HEADER_PATTERN = new RegexPattern("(?i)\\b(authorization|cookie|set-cookie)\\s*:\\s*[^\\r\\n]+", 0);

    public static final RegexPattern BEARER_TOKEN_PATTERN = new RegexPattern("\\b(?:Bearer|Basic)\\s+[^\\s,;]+", 0);

    /**
     * Group 1 keeps the quoted key and colon, so a replacement can keep it and hide only the
     * value. The value is a quoted string with backslash escapes, which may be unterminated up to
     * end of input, or a bare token ending at whitespace, comma, brace or bracket.
     */
    public static final RegexPattern JSON_SECRET_PATTERN = new RegexPattern("(\"(?:authorization|cookie|set-cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)\"\\s*:\\s*)(?:\"(?:\\\\.|[^\"\\\\])*+(?:\"|$)|[^\\s,}\\]]+)", 0);

    /**
     * The unquoted form of JSON_SECRET_PATTERN: the key is in group 1 and the ':' or '=' separator
     * in group 2. It also accepts single-quoted values and stops bare tokens at ';' as well.
     */
    public static final RegexPattern KEYED_SECRET_PATTERN = new RegexPattern("\\b(authorization|cookie|set-cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)\\b(\\s*[:=]\\s*)(?:\"(?:\\\\.|[^\"\\\\])*+(?:\"|$)|'(?:\\\\.|[^'\\\\])*+(?:'|$)|[^\\s,;\\]}]+)", 0);

    public static final RegexPattern UUID_PATTERN = new RegexPattern("\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b", 0);

    public static final RegexPattern EMAIL_PATTERN = new RegexPattern("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b", 0);
}
