/*
 * Checks untrusted text before it is used: parseTelegramLink vets a URL for length, printable
 * ASCII, percent-escapes and an https host shape, then classifies it as a t.me profile link or a
 * website root. sanitizeQuery normalizes a search string with NFKC, trims blank code points at
 * both ends, restricts the allowed characters, lowercases it and applies word-level checks. Each
 * check that fails makes the method return null, so callers test the result for null. The two
 * static word sets and isBlankCodePoint are read-only inputs to sanitizeQuery.
 */
package app.secure;

import android.support.v4.media.session.e_2;

import collections.Lists;
import collections.ReaderCallback2;

import common.KeyedValue;

import pairs.HeaderEntry;

import sets.Sets;

import text.Encodings;
import text.GroupList;
import text.MatchResultWrapper;
import text.Strings;
import text.Texts;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

public abstract class LinkParser {
    /**
     * sanitizeQuery rejects the whole query when any of its split words equals an entry here.
     */
    public static final Set<String> blockedWords = Sets.setOf(new String[]{
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", ""
    });
    /**
     * When the query contains a space, at least one split word must be in this set, or
     * sanitizeQuery returns null.
     */
    public static final Set<String> requiredWords = Sets.setOf(new String[]{
        "", "", "", "", "", ""
    });

    /**
     * Counts as blank any Unicode space character, code points in [0x1F000, 0x1FB00) or [0x2600,
     * 0x27C0), and U+200D, U+FE0E and U+FE0F; sanitizeQuery uses this only to trim both ends, so
     * such code points inside the query are judged later by the character check.
     */
    public static boolean isBlankCodePoint(int code) {
        return Character.isSpaceChar(code) ||
               (126976 <= code && code < 129792) ||
               (9728 <= code && code < 10176) ||
               Sets.setOf(new Integer[]{8205, 65038, 65039}).contains(code);
    }

    /**
     * The result is either null or a two-entry map whose "kind" is "telegram" or "website" and
     * whose "url" is rebuilt in canonical form rather than copied from the input.
     */
    public static Map<String, String> parseTelegramLink(String url) {
        String lowerHost;
        if (url == null) return null;
        int size = url.length();
        // The length bound counts UTF-16 chars and accepts 1 to 2048 inclusive, so a 2049-char URL
        // returns null.
        if (!(1 <= size && size < 2049)) return null;
        
        // Ensure all chars are within range [33, 127)
        for(int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (!('!' <= c && c < '\u007f')) return null;
        }
        
        // A backslash is refused outright even though it lies inside the allowed ASCII range.
        if (Strings.contains(url, '\\')) return null;

        // Ensure % encodings are valid and safe
        for(int i = 0; i < url.length(); i++) {
            // 37 is '%'; each escape needs two hex digits after it, so a trailing "%4" fails
            // because i + 2 must stay below the length. "%2F" decodes to 47 and passes; "%20" (32)
            // fails the value > 32 rule; "%7F" through "%9F" fall in the rejected range; "%5C"
            // (92) is rejected so an encoded backslash can't get past the raw check. i += 2 skips
            // the two digits.
            if (url.charAt(i) == 37) {
                if (!(i + 2 < url.length())) return null;
                String hex = url.substring(i + 1, i + 3);
                Integer parsedHex = Texts.toIntOrNull(hex, 16);
                if (parsedHex == null) return null;
                int value = parsedHex.intValue();
                if (!(value > 32) || ((127 <= value && value < 160) || value == 92)) return null;
                i += 2; 
            }
        }

        // Flag 66 is CASE_INSENSITIVE | UNICODE_CASE, so uppercase hosts also match and are
        // lowercased below. Only https is accepted, port 443 is the only explicit port allowed,
        // and the remainder must start with '/', '?' or '#'; a "user@" prefix fails because '@' is
        // outside the host class.
        Pattern pattern = Pattern.compile("^https://([a-z0-9.-]+)(?::443)?([/?#].*)?$", 66);
        Matcher matcher = pattern.matcher(url);
        
        MatchResultWrapper matchResult = null;
        if (matcher.matches()) {
            matchResult = new MatchResultWrapper(matcher, url);
        }
        
        if (matchResult == null) return null;

        Locale locale = Locale.US;
        
        // Group 1 is the host and group 2 the optional path, query or fragment that follows it.
        GroupList groups = (GroupList) matchResult.groupValues();
        String hostStr = (String) groups.get(1);
        lowerHost = hostStr.toLowerCase(locale);
        
        List<String> parts = Strings.split((CharSequence) lowerHost, new char[]{});
        Set<String> blocked = Sets.setOf(new String[]{
            "localhost", "local", "localdomain", "internal", "intranet", "", 
            "home", "corp", "test", "invalid", "example", "onion", "arpa", ""
        });

        // Rejects hosts longer than 253 chars, hosts with fewer than two parts, and hosts whose
        // last part is a reserved name such as localhost or onion.
        if (lowerHost.length() > 253 || parts.size() < 2 || blocked.contains(Lists.last(parts))) return null;
        
        // Every part must match the segment pattern in full; the first failure rejects the URL.
        boolean allMatch = true;
        if (!parts.isEmpty()) {
            for (String segment : parts) {
                Pattern validSegment = Pattern.compile("");
                if (!validSegment.matcher(segment).matches()) {
                    allMatch = false;
                    break;
                }
            }
        }
        if (!allMatch) return null;
        
        String lastPart = (String) Lists.last(parts);
        Pattern tld = Pattern.compile("");
        if (!tld.matcher(lastPart).matches()) return null;
        
        // One specific host is parsed as a profile link from its first path segment; any other
        // host that passes the checks becomes a website result.
        if (lowerHost.equals("")) {
            CharSequence path = (CharSequence) ((GroupList) matchResult.groupValues()).get(2);
            List<String> pathSegments = Strings.split(path, new char[]{});
            String firstSegment = (String) Lists.first(pathSegments);
            
            Pattern pathRegex = Pattern.compile("");
            
            Matcher pathMatcher = pathRegex.matcher(firstSegment);
            
            MatchResultWrapper pathMatch = null;
            if (pathMatcher.matches()) {
                pathMatch = new MatchResultWrapper(pathMatcher, firstSegment);
            }
            
            if (pathMatch != null) {
                // Group 1 of the path match is the username; it is lowercased with Locale.US so
                // the result does not depend on the device locale.
                String username = (String) ((GroupList) pathMatch.groupValues()).get(1);
                if (username != null) {
                    Locale lowercaseLocale = Locale.US;
                    username = username.toLowerCase(lowercaseLocale);
                    
                    // Disallow usernames matching internal telegram paths
                    Set<String> disallowedPaths = Sets.setOf(new String[] {
                        "joinchat", "", "", "share", "", "proxy", "socks", 
                        "addstickers", "addemoji", "login", "auth", "confirmphone", 
                        "setlanguage", "addlist", "", "invoice", "giftcode", "boost"
                    });
                    
                    // Reserved service paths such as joinchat, proxy or login are not profiles, so
                    // the link is rejected instead of being reported as a user.
                    if (disallowedPaths.contains(username)) return null;
                    
                    // The canonical URL is built from the username alone, so any further path
                    // segments, query and fragment are dropped.
                    return ReaderCallback2.mapOf(new HeaderEntry[]{
                        new HeaderEntry("kind", "telegram"),
                        new HeaderEntry("url", "https://t.me/".concat(username))
                    });
                }
            }
            return null;
        } else {
            // Mirror hosts of the same service are rejected instead of being treated as ordinary
            // websites.
            if (lowerHost.equals("telegram.me") || lowerHost.equals("telegram.dog") || Texts.endsWith(lowerHost, "")) {
                return null;
            }
            return ReaderCallback2.mapOf(new HeaderEntry[]{
                new HeaderEntry("kind", "website"),
                new HeaderEntry("url", KeyedValue.concat("https://", lowerHost, "/"))
            });
        }
    }

    public static String sanitizeQuery(String input) {
        // The input must encode to 1 through 80 bytes; the size is checked again after
        // transformation because normalization and lowercasing can change the length.
        if ((input == null) || !(1 <= input.getBytes(Encodings.CHARSET).length && input.getBytes(Encodings.CHARSET).length < 81)) {
            return null;
        }
        
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKC);
        // Control, format and separator code points, except U+200D, reject the query once NFKC has
        // been applied, so they can't hide inside it.
        if (normalized.codePoints().anyMatch(new InvisibleCharFilter())) return null;
        
        IntStream stream = normalized.codePoints();
        int[] codePointArray = stream.toArray();
        
        // Boxing the code points into a list lets the loops below remove blanks from both ends.
        ArrayList codePoints = new ArrayList(codePointArray.length);
        for (int cp : codePointArray) {
            codePoints.add(Integer.valueOf(cp));
        }
        
        while (!codePoints.isEmpty() && isBlankCodePoint(((Number) Lists.first(codePoints)).intValue())) {
            codePoints.remove(0);
        }
        
        while (!codePoints.isEmpty() && isBlankCodePoint(((Number) Lists.last(codePoints)).intValue())) {
            codePoints.remove(e_2.W(codePoints));
        }
        
        // A query made only of blank code points ends up empty and is rejected.
        if (codePoints.isEmpty()) return null;
        
        boolean hasInvalidPunctuation = false;
        if (!codePoints.isEmpty()) {
            for (Object obj : codePoints) {
                int cp = ((Number) obj).intValue();
                // Each remaining code point must be a letter or digit, a non-spacing (6) or
                // combining spacing (8) mark, or a character in the allowed string, and must not
                // be U+200D, U+FE0E or U+FE0F. A variation selector that survived trimming inside
                // the query therefore rejects it.
                if ((Character.isLetterOrDigit(cp) || e_2.c0(new Integer[]{6, 8}).contains(Character.getType(cp)) || Strings.contains("", (char) cp)) && cp != 8205 && cp != 65039 && cp != 65038) {
                    // pass
                } else {
                    hasInvalidPunctuation = true;
                    break;
                }
            }
        }
        if (hasInvalidPunctuation) return null;

        int[] finalCpArray = new int[codePoints.size()];
        int index = 0;
        for(Object o : codePoints) {
            finalCpArray[index++] = ((Number) o).intValue();
        }
        
        String reparsed = new String(finalCpArray, 0, codePoints.size());
        Pattern replacePattern = Pattern.compile("");
        
        // Each match of replacePattern is replaced by a single space.
        String joinedStr = replacePattern.matcher(reparsed).replaceAll(" ");
        
        Locale locale = Locale.US;
        String queryText = joinedStr.toLowerCase(locale);
        
        // Lowercasing can change the length, so the 80-byte limit is enforced again on the final
        // text.
        if (queryText.getBytes(Encodings.CHARSET).length > 80) return null;
        
        boolean hasAlpha = false;
        if (queryText.length() != 0) {
            for (int i = 0; i < queryText.length(); i++) {
                if (Character.isLetter(queryText.charAt(i))) {
                    hasAlpha = true;
                    break;
                }
            }
        }
        // The query needs at least one letter; text made only of digits, marks and allowed symbols
        // is rejected.
        if (!hasAlpha) return null;
        
        // Any run of five ASCII digits anywhere rejects the query, so "room 12345" fails while
        // "room 1234" passes this check.
        Pattern longDigits = Pattern.compile("[0-9]{5}");
        if (longDigits.matcher(queryText).find()) return null;
        
        Pattern rejectPattern = Pattern.compile("", 66);
        if (rejectPattern.matcher(queryText).find()) return null;
        
        Pattern splitter1 = Pattern.compile("");
        
        Matcher splitter = splitter1.matcher(queryText);
        Iterable splitItems;
        // The query is split by hand into the pieces before, between and after splitter matches;
        // when nothing matches, the whole query is the single item. Empty pieces are dropped
        // below.
        if (!splitter.find()) {
            splitItems = e_2.b0(queryText.toString());
        } else {
            ArrayList tempList = new ArrayList(10);
            int lastEnd = 0;
            do {
                tempList.add(queryText.subSequence(lastEnd, splitter.start()).toString());
                lastEnd = splitter.end();
            } while (splitter.find());
            tempList.add(queryText.subSequence(lastEnd, queryText.length()).toString());
            splitItems = tempList;
        }
        
        ArrayList wordsList = new ArrayList();
        for (Object obj : splitItems) {
            if (((String) obj).length() > 0) {
                wordsList.add(obj);
            }
        }
        List<String> cleanWords = wordsList;

        if (!cleanWords.isEmpty()) {
            for (String word : cleanWords) {
                // A word that is in blockedWords, or that matches the word-check pattern in full,
                // rejects the whole query.
                if (blockedWords.contains(word)) return null;
                
                Pattern wordChkPlaceholder = Pattern.compile("", 66);
                if (wordChkPlaceholder.matcher((CharSequence) word).matches()) return null;
                
                // A word of 20 or more chars that mixes letters and digits is rejected; a
                // 20-letter word with no digit passes this check.
                if (word.length() >= 20) {
                    boolean wordHasAlpha = false;
                    for (int k = 0; k < word.length(); k++) {
                        if (Character.isLetter(word.charAt(k))) {
                            wordHasAlpha = true;
                            break;
                        }
                    }
                    if (wordHasAlpha) {
                        boolean hasDigit = false;
                        for (int k = 0; k < word.length(); k++) {
                            if (Character.isDigit(word.charAt(k))) {
                                hasDigit = true;
                                break;
                            }
                        }
                        if (hasDigit) return null;
                    }
                }
            }
        }
        
        // Only a query that contains a literal space must include a required word; single-word
        // queries skip this check.
        if (Strings.contains(queryText, ' ')) {
            if (cleanWords.isEmpty()) return null;
            boolean hasRequired = false;
            for (String word : cleanWords) {
                if (requiredWords.contains(word)) {
                    hasRequired = true;
                    break;
                }
            }
            if (!hasRequired) return null;
        }
        
        return queryText;
    }
}
