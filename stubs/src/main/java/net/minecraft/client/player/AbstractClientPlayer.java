// Stand-in for Minecraft (not served): a player as the client sees it (its tab-list entry, its skin).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.Level;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {

    protected AbstractClientPlayer(Level level, GameProfile profile) { super(level, profile); }

    public PlayerInfo getPlayerInfo() {
        var c = Minecraft.getInstance().getConnection();
        return c == null ? null : c.getPlayerInfo(getUUID());
    }

    public PlayerSkin getSkin() { return PlayerSkin.of(getGameProfile()); }
}
