// Stand-in for NeoForge (not served): the usual contexts of a key mapping.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    @Override
    public boolean isActive() {
        boolean gui = Minecraft.getInstance().screen != null;
        return this == UNIVERSAL || (this == GUI) == gui;
    }
}
