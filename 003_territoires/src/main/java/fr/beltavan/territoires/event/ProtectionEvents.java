/*
 * Guards claimed Overworld chunks: block breaks, placements and right-clicks by players who are
 * not members of the owning nation are cancelled with an action-bar notice. Players in the
 * in-memory bypass set are let through. canAct is the shared permission check and resolves the
 * chunk owner through NationData. doorAnchor redirects door parts to their controller block, so a
 * door is judged by the chunk of its Porte block. When the config enables it, explosions drop
 * affected blocks in claimed chunks unless WarRules allows the culprit, and machine placements
 * also go through MachineService.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.door.DoorBlock;
import fr.beltavan.territoires.door.DoorData;
import fr.beltavan.territoires.door.DoorPartBlock;
import fr.beltavan.territoires.machine.MachineService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.registry.MachineBlock;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Protection du territoire : seuls les membres de la nation propriétaire peuvent (dé)construire
 * et interagir sur les chunks revendiqués de l'Overworld. Le bypass contourne la protection.
 */
public final class ProtectionEvents {

    private ProtectionEvents() {
    }

    /** Joueurs qui ont activé le bypass de protection (non persisté). */
    private static final Set<UUID> BYPASS = new HashSet<>();

    /** Bascule le bypass ; renvoie true s'il est actif après bascule. */
    public static boolean toggleBypass(UUID p) {
        // Set.remove reports whether the id was present, so one call decides the toggle: a present
        // id is removed and gives false, an absent one is added and gives true.
        if (BYPASS.remove(p)) return false;
        BYPASS.add(p);
        return true;
    }

    public static void register(IEventBus bus) {
        // HIGH priority makes these cancellations happen before listeners at normal priority see
        // the event.
        bus.addListener(EventPriority.HIGH, ProtectionEvents::onBreak);
        bus.addListener(EventPriority.HIGH, ProtectionEvents::onPlace);
        bus.addListener(EventPriority.HIGH, ProtectionEvents::onUse);
        // Explosions : protection activable dans la config.
        bus.addListener(ProtectionEvents::onExplosion);
    }

    /** Vrai si le joueur a le droit d'agir au pos (monde autre que l'Overworld = libre). */
    public static boolean canAct(Player p, LevelAccessor level, BlockPos pos) {
        // Only server-side Overworld levels are protected; other dimensions and client levels
        // always allow the action.
        if (!(level instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return true;
        if (p == null) return true;            // action non-joueur : autorisée
        if (BYPASS.contains(p.getUUID())) return true;
        // Ownership is per chunk: the block position is reduced to its packed chunk key before the
        // lookup.
        Nation owner = NationData.get(sl.getServer()).ownerAt(ChunkPos.asLong(pos));
        if (owner == null) return true;        // zone non revendiquée : libre
        return owner.isMember(p.getUUID());
    }

    private static void deny(Player p, LevelAccessor level, BlockPos pos) {
        if (p instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            Nation owner = NationData.get(sl.getServer()).ownerAt(ChunkPos.asLong(pos));
            if (owner != null) TerritoryTracker.actionBar(sp, "Territoire protégé : " + owner.officialName(), 0xE07A5A);
        }
    }

    /** Ancre de la porte (position du bloc Porte) si pos appartient à une porte, sinon null. */
    private static BlockPos doorAnchor(LevelAccessor level, BlockPos pos) {
        if (!(level instanceof ServerLevel sl)) return null;
        Block b = sl.getBlockState(pos).getBlock();
        if (b instanceof DoorBlock) return pos;
        if (b instanceof DoorPartBlock) {
            // A door part is judged by its door's controller position; a part with no recorded
            // controller has no anchor.
            Long ctrl = DoorData.get(sl).controllerOf(pos.asLong());
            return ctrl == null ? null : BlockPos.of(ctrl);
        }
        return null;
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        // The door anchor is checked first, so breaking any part of a door is refused when the
        // Porte block's chunk is protected, even if the part itself sits in a free chunk. The
        // part's own position is checked after that.
        BlockPos anchor = doorAnchor(e.getLevel(), e.getPos());
        if (anchor != null && !canAct(e.getPlayer(), e.getLevel(), anchor)) {
            e.setCanceled(true);
            deny(e.getPlayer(), e.getLevel(), anchor);
            return;
        }
        if (!canAct(e.getPlayer(), e.getLevel(), e.getPos())) {
            e.setCanceled(true);
            deny(e.getPlayer(), e.getLevel(), e.getPos());
        }
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Placements by non-player entities skip the territory check.
        if (e.getEntity() instanceof Player p && !canAct(p, e.getLevel(), e.getPos())) {
            e.setCanceled(true);
            deny(p, e.getLevel(), e.getPos());
            return;
        }
        // Placement de machine : soumis aux règles de MachineService.
        if (e.getPlacedBlock().getBlock() instanceof MachineBlock mb
                && e.getEntity() instanceof ServerPlayer sp) {
            String err = MachineService.canPlace(sp, e.getPos(), mb.type);
            if (err != null) {
                e.setCanceled(true);
                TerritoryTracker.actionBar(sp, err, 0xE07A5A);
            }
        }
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock e) {
        // Only the server decides and cancels.
        if (e.getLevel().isClientSide()) return;
        if (!canAct(e.getEntity(), e.getLevel(), e.getPos())) {
            e.setCanceled(true);
            deny(e.getEntity(), e.getLevel(), e.getPos());
        }
    }

    /** Retire les blocs explosés situés dans un territoire dont l'attaquant n'a pas le droit. */
    private static void onExplosion(ExplosionEvent.Detonate e) {
        if (!Config.get(Config.PROTECT_EXPLOSIONS)) return;
        if (!(e.getLevel() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
        NationData data = NationData.get(sl.getServer());
        // The source is the indirect source entity, falling back to the direct source when that
        // one is a living entity.
        LivingEntity src = e.getExplosion().getIndirectSourceEntity();
        if (src == null) src = (e.getExplosion().getDirectSourceEntity() instanceof LivingEntity le) ? le : null;
        // mobLess means a non-player living source with no war culprit; every claimed block is
        // then shielded, whatever WarRules says.
        boolean mobLess = src != null && !(src instanceof Player) && WarRules.culprit(src) == null;
        UUID kinmoCulprit = WarRules.culprit(src != null ? src : e.getExplosion().getDirectSourceEntity());
        Predicate<BlockPos> shielded = p -> {
            Nation o = data.ownerAt(ChunkPos.asLong(p));
            if (o == null) return false;
            // A claimed block is also shielded when WarRules does not allow this culprit to act
            // there.
            return mobLess || !WarRules.allowed(sl, p, kinmoCulprit);
        };
        e.getAffectedBlocks().removeIf(p -> {
            if (shielded.test(p)) return true;
            BlockPos anchor = doorAnchor(sl, p);
            // A door part in an unshielded spot is still kept when its anchor, at another
            // position, is shielded.
            return anchor != null && !anchor.equals(p) && shielded.test(anchor);
        });
    }
}
