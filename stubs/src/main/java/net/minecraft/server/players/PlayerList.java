// Stand-in for Minecraft (not served): the players connected to the server; a dead player respawns
// at his respawn point (or where players join), as the respawn position event decides.
package net.minecraft.server.players;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public int getSimulationDistance() { return 10; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }


    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer p : players) if (p.level().dimension().equals(dimension)) p.connection.send(packet);
    }

    public void broadcastSystemMessage(net.minecraft.network.chat.Component c, boolean actionBar) {
        for (ServerPlayer p : players) p.sendSystemMessage(c, actionBar);
    }

    /** After a reload: the tags are updated, then the data is sent to every player (the sync event, for all). */
    public void reloadResources() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.TagsUpdatedEvent(net.neoforged.neoforge.event.TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, null));
    }

    /** Brings a dead player back: at the bed of the respawn point if it still stands (else at the world spawn),
     *  as the position event may change it, then the respawn event. */
    public ServerPlayer respawn(ServerPlayer sp, boolean fromEndFight) {
        net.minecraft.server.level.ServerLevel level = server.getLevel(sp.getRespawnDimension());
        net.minecraft.core.BlockPos bed = sp.getRespawnPosition();
        var st = bed == null || level == null ? null : level.getBlockState(bed);
        java.util.Optional<net.minecraft.world.phys.Vec3> at = st != null && st.getBlock() instanceof net.minecraft.world.level.block.BedBlock
                ? net.minecraft.world.level.block.BedBlock.findStandUpPosition(net.minecraft.world.entity.EntityType.PLAYER, level, bed,
                        st.getValue(net.minecraft.world.level.block.BedBlock.FACING), sp.getYRot())
                : java.util.Optional.empty();
        var t = new net.minecraft.world.level.portal.DimensionTransition(at.isPresent() ? level : server.overworld(),
                at.orElse(net.minecraft.world.phys.Vec3.atBottomCenterOf(new net.minecraft.core.BlockPos(0, 64, 0))),
                net.minecraft.world.phys.Vec3.ZERO, sp.getYRot(), 0f, bed != null && at.isEmpty(),
                net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        t = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent(sp, t, fromEndFight)).getDimensionTransition();
        sp.setHealth(sp.getMaxHealth());
        sp.teleportTo(t.newLevel(), t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(sp, fromEndFight));
        server.receive(sp, "respawn", sp.blockPosition().toShortString());
        return sp;
    }
}
