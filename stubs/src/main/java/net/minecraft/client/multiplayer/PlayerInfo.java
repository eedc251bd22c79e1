// Stand-in for Minecraft (not served): a player's entry in the client's tab list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class PlayerInfo {

    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private Component tabListDisplayName;
    private int latency;

    /**
     * The secureChat flag is ignored here; Minecraft's keeps it for its chat checks.
     */
    public PlayerInfo(GameProfile profile, boolean secureChat) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType g) { gameMode = g; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component c) { tabListDisplayName = c; }
    public PlayerSkin getSkin() { return PlayerSkin.of(profile); }
}
