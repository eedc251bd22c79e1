// Stand-in for Minecraft (not served): a player, server or client side.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }

    @Override public Component getName() { return Component.literal(profile.getName()); }

    /** Chat (false) or action bar (true). */
    public void displayClientMessage(Component c, boolean actionBar) { }

    public boolean isCreative() { return false; }
    public boolean isSpectator() { return false; }
}
