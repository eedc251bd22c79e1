// Stand-in for Minecraft (not served): the client's chosen language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class LanguageManager {
    public String getSelected() { return Language.selected(); }

}
