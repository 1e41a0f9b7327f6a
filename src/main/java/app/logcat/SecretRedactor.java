package app.logcat;

import i6.h;

public abstract class SecretRedactor {

    public static final h PROXY_URI_PATTERN;
    public static final h HEADER_PATTERN;
    public static final h JSON_SECRET_PATTERN;
    public static final h KEY_VALUE_SECRET_PATTERN;
    public static final h AUTH_TOKEN_PATTERN;
    public static final h UUID_PATTERN;
    public static final h EMAIL_PATTERN;
    public static final h URL_PATTERN;
    static {
        // Matches a whole proxy link up to the next whitespace.
        PROXY_URI_PATTERN = new h("\\b(?:vless|vmess|trojan|ss|socks5?|hy2|hysteria2|wg|wireguard|awg|amneziawg|dodo|happ)://[^\\s]+", 0);
        URL_PATTERN = new h("\\bhttps?://[^\\s\"<>]+", 0);
        HEADER_PATTERN = new h("\\b(authorization|cookie|set-cookie)\\s*:\\s*[^\\r\\n]+", 0);
        AUTH_TOKEN_PATTERN = new h("\\b(?:Bearer|Basic)\\s+[^\\s,;]+", 0);
        // Group 1 keeps the quoted key and colon. The value is a JSON string, possibly
        // unterminated at end of input, or a bare token ending at whitespace, comma, brace or
        // bracket. The possessive *+ stops backtracking inside long strings.
        JSON_SECRET_PATTERN = new h("(\"(?:authorization|cookie|set-cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)\"\\s*:\\s*)(?:\"(?:\\\\.|[^\"\\\\])*+(?:\"|$)|[^\\s,}\\]]+)", 0);
        // Group 1 is the key and group 2 the separator. The value may be double-quoted,
        // single-quoted or bare.
        KEY_VALUE_SECRET_PATTERN = new h("\\b(authorization|cookie|set-cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)\\b(\\s*[:=]\\s*)(?:\"(?:\\\\.|[^\"\\\\])*+(?:\"|$)|'(?:\\\\.|[^'\\\\])*+(?:'|$)|[^\\s,;\\]}]+)", 0);
        UUID_PATTERN = new h("\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b", 0);
        EMAIL_PATTERN = new h("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", 0);
    }

}
