// Stand-in for Minecraft (not served): the client's translations, in the chosen language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

import java.util.IllegalFormatException;

public class I18n {
    private I18n() { }

    public static boolean exists(String key) { return Language.getInstance().has(key); }

    public static String get(String key, Object... args) {
        String f = Language.getInstance().getOrDefault(key);
        try {
            return String.format(f, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + f;
        }
    }
}
