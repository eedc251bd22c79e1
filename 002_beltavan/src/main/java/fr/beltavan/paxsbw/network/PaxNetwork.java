package fr.beltavan.paxsbw.network;

import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.block.property.BlockPart;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;

import fr.beltavan.paxsbw.Lang;
import fr.beltavan.paxsbw.assembly.AssemblyService;
import fr.beltavan.paxsbw.assembly.BuildSite;
import fr.beltavan.paxsbw.assembly.SiteData;
import fr.beltavan.paxsbw.assembly.SiteVisuals;
import fr.beltavan.paxsbw.mixin.VehicleAssemblingMenuAccessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server-to-client payloads: the build status of the open assembling table
 * and the build sites near each player. Only sent to players with the client mod.
 */
public final class PaxNetwork {

    /** Tag on vehicle-part visuals that are hidden from players with the client mod. */
    public static final String VEHICLE_PART_TAG = "paxsbw_vpart";

    /** Sync range for build sites, in blocks. */
    private static final double SITES_RANGE = 160;
    /** Players who already received an empty sites payload. */
    private static final Set<UUID> SENT_EMPTY = new HashSet<>();

    /** Drops the player's sync state. */
    public static void forget(ServerPlayer player) {
        // Call when the player leaves; otherwise the UUID stays in SENT_EMPTY and a later session
        // would miss its first empty payload.
        SENT_EMPTY.remove(player.getUUID());
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets clients without these channels still connect; hasClientMod relies on
        // this registration.
        PayloadRegistrar r = event.registrar("1").optional();
        r.playToClient(StatusPayload.TYPE, StatusPayload.CODEC,
                (payload, ctx) -> ClientStatus.accept(payload));
        r.playToClient(SitesPayload.TYPE, SitesPayload.CODEC,
                (payload, ctx) -> ClientSites.accept(payload));
    }

    /**
     * The client mod is detected through its status channel registration, so
     * clients without it never receive these payloads.
     */
    public static boolean hasClientMod(ServerPlayer player) {
        return player.connection.hasChannel(StatusPayload.TYPE);
    }

    /**
     * Sends the build status for the assembling table whose menu the player
     * has open, if any.
     */
    public static void sendIfViewing(ServerPlayer player) {
        if (!(player.containerMenu instanceof VehicleAssemblingMenu menu)) return;
        if (!hasClientMod(player)) return; // no payload for players without the client mod

        // The position the menu was opened at, resolved to the table's origin part.
        ServerLevel level = player.serverLevel();
        var access = ((VehicleAssemblingMenuAccessor) menu).paxsbw$getAccess();
        // Null when the menu has no position; an inactive status is sent in that case.
        BlockPos clicked = access.evaluate((l, p) -> p).orElse(null);
        BuildSite site = null;
        if (clicked != null) {
            BlockState state = level.getBlockState(clicked);
            if (state.getBlock() instanceof VehicleAssemblingTableBlock) {
                Direction facing = state.getValue(VehicleAssemblingTableBlock.FACING);
                BlockPart part = state.getValue(VehicleAssemblingTableBlock.BLOCK_PART);
                // Sites are keyed by the table's origin part, so the clicked part is moved back to
                // it along the facing.
                site = SiteData.get(level).byTable(part.relativeNegative(clicked, facing));
            }
        }
        StatusPayload payload;
        if (site == null) {
            // Sent even without a site, so the client replaces any earlier active status for this
            // menu.
            payload = StatusPayload.inactive(menu.containerId);
        } else {
            // Progress and remaining ticks are computed against level game time.
            long now = level.getGameTime();
            payload = new StatusPayload(menu.containerId, true, AssemblyService.vehicleName(site),
                    (float) site.progress(now), site.remainingTicks(now),
                    SiteVisuals.stageLabel(level, site, now, Lang.of(player)), site.ownerName);
        }
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Syncs to each player with the client mod the build sites within range.
     */
    public static void sendSites(ServerLevel level) {
        List<BuildSite> all = SiteData.get(level).all();
        // No sites, no pending purge and nobody in the level: nothing to do.
        if (all.isEmpty() && SENT_EMPTY.isEmpty() && level.players().isEmpty()) return;
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            if (!hasClientMod(player)) continue;
            List<SitesPayload.Site> list = new ArrayList<>();
            for (BuildSite s : all) {
                // A site is synced only once it has an entity; its id travels as a string.
                if (s.entityId == null) continue;
                // Zone centre: +1 because max is inclusive; minX 10 and maxX 13 give 12.0.
                double x = (s.zone.minX() + s.zone.maxX() + 1) / 2.0;
                double z = (s.zone.minZ() + s.zone.maxZ() + 1) / 2.0;
                // Compared squared, so 160 blocks becomes 25600; the distance is measured at the
                // zone's floor height.
                if (player.distanceToSqr(x, s.zone.minY(), z) > SITES_RANGE * SITES_RANGE) continue;
                list.add(new SitesPayload.Site(s.id, s.entityId.toString(), x, s.zone.minY(), z,
                        s.facing.toYRot(), s.vehH, (float) s.progress(now), s.durationTicks));
            }
            // An empty payload goes out once to clear the client, then is not
            // repeated until sites come back into range.
            if (list.isEmpty()) {
                // add returns false when the empty payload was already sent to this player.
                if (!SENT_EMPTY.add(player.getUUID())) continue;
            } else {
                // Re-arms the single empty payload for when this player's list empties again.
                SENT_EMPTY.remove(player.getUUID());
            }
            PacketDistributor.sendToPlayer(player, new SitesPayload(list));
        }
    }

    private PaxNetwork() {}
}
