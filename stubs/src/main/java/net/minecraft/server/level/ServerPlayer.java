// Stand-in for Minecraft (not served): a connected player on the server; what it receives is printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public MinecraftServer getServer() { return server; }

    @Override public void sendSystemMessage(Component c) { sendSystemMessage(c, false); }

    public void sendSystemMessage(Component c, boolean actionBar) {
        server.receive(this, actionBar ? "action bar" : "chat", c.getString());
    }

    @Override public void displayClientMessage(Component c, boolean actionBar) { sendSystemMessage(c, actionBar); }

    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
}
