// Stand-in for Minecraft (not served): the client's own player. The host is one process: when made without a
// level it joins, as the client does, a ClientLevel mirroring the level where the server's copy of it stands;
// it takes that copy's place and game mode on each client tick.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class LocalPlayer extends AbstractClientPlayer {

    public final ClientPacketListener connection = new ClientPacketListener();

    public LocalPlayer(Level level, GameProfile profile) {
        super(level != null ? level : new ClientLevel(serverCopy(profile) == null ? null : serverCopy(profile).level()), profile);
        if (level() instanceof ClientLevel c) Minecraft.getInstance().level = c;
        follow();
    }

    private static ServerPlayer serverCopy(GameProfile profile) {
        var s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? null : s.getPlayerList().getPlayer(profile.getId());
    }

    /** The server's copy of this player (the host is one process), or null. */
    public ServerPlayer serverPlayer() { return serverCopy(getGameProfile()); }

    /** Takes the place and look of the server's copy; in another level, joins a client level mirroring it. */
    public void follow() {
        ServerPlayer s = serverPlayer();
        if (s == null) return;
        if (level() instanceof ClientLevel c && c.mirrored() != null && c.mirrored() != s.level()) {
            ClientLevel joined = new ClientLevel(s.level());
            setLevel(joined);
            Minecraft.getInstance().level = joined;
            Minecraft.getInstance().renderLevel(); // the client draws the level it joined from then on
        }
        setOldPosAndRot();
        setPos(s.getX(), s.getY(), s.getZ());
        setYRot(s.getYRot());
        setXRot(s.getXRot());
    }

    @Override public boolean isCreative() { ServerPlayer s = serverPlayer(); return s != null && s.isCreative(); }
    @Override public boolean isSpectator() { ServerPlayer s = serverPlayer(); return s != null && s.isSpectator(); }

    /** Shown on this client: in the chat, or above the hotbar. */
    @Override
    public void displayClientMessage(Component c, boolean actionBar) {
        // Printed as text in this stub; Minecraft adds it to the chat or the action bar.
        Minecraft.getInstance().out.accept("[" + (actionBar ? "action bar" : "chat") + " -> " + getGameProfile().getName() + "] " + c.getString().replaceAll("\\p{Cf}", "")); // as read: invisible format marks dropped
    }

    /** Closes the open menu: the server closes its side (the close packet), then the screen goes. */
    @Override
    public void closeContainer() {
        ServerPlayer s = serverPlayer();
        if (s != null) s.doCloseContainer();
        Minecraft.getInstance().setScreen(null);
    }

    /** Asks the server to bring the player back (a dead player only), then leaves the death screen. */
    public void respawn() {
        ServerPlayer s = serverPlayer();
        if (s == null || !s.isDeadOrDying()) return;
        s.getServer().getPlayerList().respawn(s, false);
        if (Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.DeathScreen) Minecraft.getInstance().setScreen(null); // the client is back in the world
    }
}
