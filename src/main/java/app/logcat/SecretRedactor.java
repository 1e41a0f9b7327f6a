/*
 * Holds precompiled, case-insensitive Kotlin Regex patterns that locate sensitive fragments in log
 * text. They cover URIs with a fixed list of scheme names, http(s) URLs, authorization and cookie
 * headers, Bearer/Basic tokens, secret-named keys in JSON or key=value form, UUIDs and e-mail
 * addresses.
 */
package app.logcat;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

public abstract class SecretRedactor {

    public static final Regex PROXY_URI_PATTERN;
    public static final Regex HEADER_PATTERN;
    public static final Regex JSON_SECRET_PATTERN;
    public static final Regex KEY_VALUE_SECRET_PATTERN;
    public static final Regex AUTH_TOKEN_PATTERN;
    public static final Regex UUID_PATTERN;
    public static final Regex EMAIL_PATTERN;
    public static final Regex URL_PATTERN;
    static {
        PROXY_URI_PATTERN = new Regex("\\b(?:vless|vmess|trojan|ss|socks5?|hy2|hysteria2|wg|wireguard|awg|amneziawg|dodo|happ)://[^\\s]+", RegexOption.IGNORE_CASE);
        URL_PATTERN = new Regex("\\bhttps?://[^\\s\"<>]+", RegexOption.IGNORE_CASE);
        HEADER_PATTERN = new Regex("\\b(authorization|cookie|set-cookie)\\s*:\\s*[^\\r\\n]+", RegexOption.IGNORE_CASE);
        AUTH_TOKEN_PATTERN = new Regex("\\b(?:Bearer|Basic)\\s+[^\\s,;]+", RegexOption.IGNORE_CASE);
        // Group 1 captures the quoted key and colon apart from the value. The value is either a
        // quoted string, with escapes allowed and ended by a quote or end of input, or a bare
        // token up to whitespace, a comma, a brace or a bracket.
        JSON_SECRET_PATTERN = new Regex("(\"(?:authorization|cookie|set-cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)\"\\s*:\\s*)(?:\"(?:\\\\.|[^\"\\\\])*+(?:\"|$)|[^\\s,}\\]]+)", RegexOption.IGNORE_CASE);
        // Group 1 is the key and group 2 the separator (: or =); the value may be double-quoted,
        // single-quoted or bare up to whitespace , ; ] or }.
        KEY_VALUE_SECRET_PATTERN = new Regex("\\b(authorization|cookie|set-cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)\\b(\\s*[:=]\\s*)(?:\"(?:\\\\.|[^\"\\\\])*+(?:\"|$)|'(?:\\\\.|[^'\\\\])*+(?:'|$)|[^\\s,;\\]}]+)", RegexOption.IGNORE_CASE);
        UUID_PATTERN = new Regex("\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b", RegexOption.IGNORE_CASE);
        EMAIL_PATTERN = new Regex("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", RegexOption.IGNORE_CASE);
    }

}
