// Stand-in for TaCZ (not served): the message the client's gun smith table sends to craft a recipe: on the server, the
// player's open table crafts it.
package com.tacz.guns.network;

import com.tacz.guns.inventory.GunSmithTableMenu;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class CraftMessage {
    private CraftMessage() {}

    /** Whether the player had a gun smith table open. */
    public static boolean handle(ResourceLocation recipeId, ServerPlayer player) {
        if (!(player.containerMenu instanceof GunSmithTableMenu menu)) return false;
        menu.doCraft(recipeId, player);
        return true;
    }
}
