// Stand-in for Minecraft (not served): a player's skin (its texture's name; nothing is loaded).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture, ResourceLocation elytraTexture,
                         Model model, boolean secure) {

    public enum Model { SLIM, WIDE }

    public static PlayerSkin of(GameProfile profile) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null, Model.WIDE, true);
    }
}
