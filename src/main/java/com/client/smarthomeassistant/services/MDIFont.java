/*
 * Turns an icon name into a one-code-point string. The name is looked up in MDIFont_A's table
 * first, then MDIFont_B's. getIcon strips an "mdi:" prefix and falls back to "emoticon-dead" for a
 * null or unknown name.
 */
package com.client.smarthomeassistant.services;

public class MDIFont {

    public static String get_myicon(String name) {
        Integer code = MDIFont_A.items.get(name);
        if(code == null) {
            code = MDIFont_B.items.get(name);
            if (code == null) {
                // A name found in neither table returns null.
                return null;
            }
        }

        // A code above the BMP gives a surrogate pair, one inside it a single char.
        return new String(Character.toChars(code));
    }

    public static String getIcon(String name) {
        String icon = null;
        if (name == null) {
            icon = get_myicon("emoticon-dead");
        } else {
            if (name.startsWith("mdi:")) {
                // For example, "mdi:lightbulb" is looked up as "lightbulb".
                name = name.substring(4);
            }
            icon = get_myicon(name);
            if (icon == null) {
                // This is still null if "emoticon-dead" itself is in neither table.
                icon = get_myicon("emoticon-dead");
            }
        }
        return icon;
    }

}
