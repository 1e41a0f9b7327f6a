/*
 * Holds one compiled pattern that accepts 1 to 15 letters, digits or the characters _=+.- .
 */
package app.vpn;

import java.util.regex.Pattern;

public interface InterfaceNameRules {
    Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_=+.-]{1,15}");
}
