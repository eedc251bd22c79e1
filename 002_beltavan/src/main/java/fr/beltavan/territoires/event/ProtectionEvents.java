package fr.beltavan.territoires.event;

import fr.beltavan.territoires.door.DoorBlock;
import fr.beltavan.territoires.door.DoorData;
import fr.beltavan.territoires.door.DoorPartBlock;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Parcels;
import fr.beltavan.territoires.util.Tr;

import java.util.Set;
import java.util.UUID;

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

/** Protection du territoire : casser / poser / utiliser dans un territoire de nation est réservé
 *  à ses membres et aux joueurs autorisés. Exceptions : l'assaut permis par WarHooks, le bypass
 *  manuel et les sièges libres. Les explosions sont filtrées par shield. */
public final class ProtectionEvents {
    private ProtectionEvents() {}

    /** Joueurs qui contournent la protection (bascule manuelle).
     *  Non persistant : la liste est perdue au redémarrage. */
    private static final Set<java.util.UUID> BYPASS = new java.util.HashSet<>();

    /** @return true si le bypass vient d'être activé, false s'il vient d'être levé */
    public static boolean toggleBypass(java.util.UUID player) {
        // remove() returns false when the player is absent, so one call both tests and flips the
        // state.
        if (!BYPASS.remove(player)) {
            BYPASS.add(player);
            return true;
        }
        return false;
    }

    /** Blocs qu'un joueur peut activer même là où il n'a pas le droit d'agir : les sièges.
     *  Le filtre est une liste de motifs dans la config (* joker) sur l'identifiant du bloc ;
     *  la liste lue et le regex compilé sont gardés en cache. */
    private static java.util.List<String> seatCfg;
    private static java.util.regex.Pattern seatRe;

    public static void register(IEventBus bus) {
        // HIGH priority lets the cancellation happen before listeners at normal priority see the
        // event.
        bus.addListener(EventPriority.HIGH, ProtectionEvents::onBreak);
        bus.addListener(EventPriority.HIGH, ProtectionEvents::onPlace);
        bus.addListener(EventPriority.HIGH, ProtectionEvents::onUse);
        bus.addListener(ProtectionEvents::onExplosion);
    }

    /** Hors Overworld, sans joueur ou hors territoire : permis. Sinon, dans l'ordre : assaut
     *  autorisé, parcelle fermée (propriétaire et amis seulement), membres de la nation,
     *  entreprise BTP au service de la nation, puis joueurs de confiance non ennemis. */
    public static boolean canAct(Player player, LevelAccessor level, BlockPos pos) {
        // Client levels and every dimension except the Overworld are never protected.
        if (!(level instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return true;
        if (player == null) return true; // tir de dispensateur, etc.
        if (BYPASS.contains(player.getUUID())) return true;

        NationData d = NationData.get(sl.getServer());
        Nation owner = d.ownerAt(ChunkPos.asLong(pos));
        if (owner == null) return true; // morceau sans nation

        // assaut autorisé par WarHooks pour un non-membre
        if (!owner.isMember(player.getUUID())
                && player instanceof ServerPlayer sp
                && fr.beltavan.territoires.api.WarHooks.assaultAllowed(sp, pos, owner)) {
            // avec paxguerre : l'activité est signalée au rapport de force
            if (net.neoforged.fml.ModList.get().isLoaded("paxguerre")) {
                // The attacker may have no nation, and then nothing is reported.
                Nation his = d.ofPlayer(sp.getUUID());
                if (his != null) RapportDeForce.activite(owner, his);
            }
            return true;
        }

        Parcels.Parcel parcel = ownedParcel(d, owner, pos);
        if (parcel != null) {
            UUID u = player.getUUID();
            // la parcelle ferme aussi aux membres de la nation : accès par le propriétaire
            // ou ses amis seulement
            if (!u.equals(parcel.owner) && !parcel.friends.containsKey(u)) return false;
            // Even the owner or a friend must still be a member or not belong to an enemy nation.
            return owner.isMember(u) || friendly(d, owner, u);
        }

        if (owner.isMember(player.getUUID())) return true;

        // entreprise de la catégorie BTP au service de la nation propriétaire
        if (fr.beltavan.territoires.company.Companies.get(sl.getServer())
                .serves(player.getUUID(),
                        fr.beltavan.territoires.company.Companies.Category.BTP,
                        owner.id, System.currentTimeMillis())) return true;

        return trustedHere(d, owner, player.getUUID(), pos);
    }

    /** TNT amorcée ou wagon-TNT. */
    static boolean isTnt(net.minecraft.world.entity.Entity e) {
        return e instanceof net.minecraft.world.entity.item.PrimedTnt
                || e instanceof net.minecraft.world.entity.vehicle.MinecartTNT;
    }

    /** Parcelle à ce point, de cette nation, dont le propriétaire en est encore membre. */
    static Parcels.Parcel ownedParcel(NationData d, Nation owner, BlockPos pos) {
        Parcels.Parcel p = d.parcels().at(pos.getX(), pos.getZ());
        // A parcel whose owner has left the nation no longer counts, and the point falls back to
        // the nation's own rules.
        return p != null && p.owner != null && p.nation.equals(owner.id) && owner.isMember(p.owner)
                ? p : null;
    }

    /** Vrai si le joueur n'est PAS dans une nation ennemie — ou n'a pas de nation. */
    static boolean friendly(NationData d, Nation owner, java.util.UUID player) {
        Nation his = d.ofPlayer(player);
        if (his == null) return true;
        Diplomacy.Relation r = d.diplomacy().relation(owner.id, his.id);
        return r != Diplomacy.Relation.GUERRE && r != Diplomacy.Relation.RIVAL
                && r != Diplomacy.Relation.HOSTILE;
    }

    /** Autorisé par la nation propriétaire ET pas ennemi déclaré. */
    static boolean trustedHere(NationData d, Nation owner, java.util.UUID player, BlockPos pos) {
        // When Etats is not loaded, state id 0 is passed to trusts.
        int state = fr.beltavan.territoires.etats.Etats.estCharge()
                ? fr.beltavan.territoires.etats.Etats.get().idDuChunk(
                new net.minecraft.world.level.ChunkPos(pos)) : 0;
        if (!owner.trusts(player, System.currentTimeMillis(), state)) return false;
        return friendly(d, owner, player);
    }

    private static void deny(Player player, LevelAccessor level, BlockPos pos) {
        // The refusal is only shown on the server. Outside any territory, nothing is sent.
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            NationData d = NationData.get(sl.getServer());
            Nation owner = d.ownerAt(ChunkPos.asLong(pos));
            Parcels.Parcel parcel = owner == null ? null : ownedParcel(d, owner, pos);
            if (parcel != null)
                TerritoryTracker.actionBar(sp, Tr.f("Parcelle « %s » de %s", parcel.name, parcel.ownerName), 0xE07A5A);
            else if (owner != null)
                TerritoryTracker.actionBar(sp, Tr.f("Territoire protégé : %s", owner.officialName()), 0xE07A5A);
        }
    }

    /** Ancre de protection d'un bloc porte : le bloc lui-même pour un DoorBlock, son contrôleur
     *  pour un DoorPartBlock ; null pour tout autre bloc. */
    private static BlockPos doorAnchor(LevelAccessor level, BlockPos pos) {
        if (!(level instanceof ServerLevel sl)) return null;
        Block b = sl.getBlockState(pos).getBlock();
        if (b instanceof DoorBlock) return pos;
        if (!(b instanceof DoorPartBlock)) return null;
        // A part with no known controller gets no anchor and is protected only by its own
        // position.
        Long c = DoorData.get(sl).controllerOf(pos.asLong());
        return c == null ? null : BlockPos.of(c);
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        // une porte se protège d'après son ancre
        BlockPos anchor = doorAnchor(e.getLevel(), e.getPos());
        // The anchor is checked first, then the block itself, and both must pass. For a DoorBlock
        // the anchor is the block, so it is checked twice.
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
        // Only placements by a player go through canAct. Other entities skip it.
        if (e.getEntity() instanceof Player p && !canAct(p, e.getLevel(), e.getPos())) {
            e.setCanceled(true);
            deny(p, e.getLevel(), e.getPos());
            return;
        }
        // blocs-machine : MachineService décide si la pose est permise, la raison d'un refus
        // part par la barre d'action
        if (e.getPlacedBlock().getBlock() instanceof fr.beltavan.territoires.registry.MachineBlock mb
                && e.getEntity() instanceof ServerPlayer sp) {
            String err = fr.beltavan.territoires.machine.MachineService.canPlace(sp, e.getPos(), mb.type);
            // A null result means the machine may be placed.
            if (err != null) {
                e.setCanceled(true);
                TerritoryTracker.actionBar(sp, err, 0xE07A5A);
            }
        }
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock e) {
        // Only the server decides. The client event is left untouched.
        if (e.getLevel().isClientSide()) return;
        if (!canAct(e.getEntity(), e.getLevel(), e.getPos())) {
            // siège libre : le bloc reste utilisable, pas l'objet en main
            if (freeSeat(e.getLevel().getBlockState(e.getPos()))) {
                // The event is not cancelled and no message is shown. Only the item in hand is
                // blocked.
                e.setUseItem(net.neoforged.neoforge.common.util.TriState.FALSE);
                e.setUseBlock(net.neoforged.neoforge.common.util.TriState.TRUE);
                return;
            }
            e.setCanceled(true);
            deny(e.getEntity(), e.getLevel(), e.getPos());
        }
    }

    /** Le bloc est-il un siège libre d'accès (motifs `id.bloc` de la config, * = joker) ? */
    static boolean freeSeat(net.minecraft.world.level.block.state.BlockState st) {
        // The default list is used until the config spec is loaded.
        java.util.List<String> cfg = fr.beltavan.territoires.Config.SPEC.isLoaded()
                ? (java.util.List<String>) fr.beltavan.territoires.Config.FREE_SEATS.get()
                : (java.util.List<String>) fr.beltavan.territoires.Config.FREE_SEATS.getDefault();
        // Compared by reference, so the regex is rebuilt only when the config hands back a
        // different list object. Each pattern becomes one alternative: "minecraft:*_stairs" turns
        // into quote("minecraft:") + ".*" + quote("_stairs").
        if (cfg != seatCfg) { // motifs → un seul regex, recompilé seulement si la config change
            StringBuilder b = new StringBuilder();
            for (String s : cfg) {
                if (s.isBlank()) continue;
                if (b.length() > 0) b.append('|');
                // The -1 limit keeps trailing empty pieces, so "oak*" still ends in ".*". Pieces
                // are quoted, so dots and other regex characters in ids match literally.
                b.append(java.util.Arrays.stream(s.trim().split("\\*", -1))
                        .map(java.util.regex.Pattern::quote)
                        .collect(java.util.stream.Collectors.joining(".*")));
            }
            // If every entry is blank, no regex is built and no block counts as a seat.
            seatRe = b.length() == 0 ? null : java.util.regex.Pattern.compile(b.toString());
            seatCfg = cfg;
        }
        if (seatRe == null) return false;
        // The full "namespace:path" id must match, because matches() tests the whole string.
        return seatRe.matcher(net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(st.getBlock()).toString()).matches();
    }

    /** Explosions : retirer des blocs touchés ceux des morceaux protégés, puis appliquer le
     *  Blindage. */
    private static void onExplosion(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        // Shield runs first, so Blindage only sees the blocks that are still exposed.
        shield(sl, e.getExplosion(), e.getAffectedBlocks());
        Blindage.appliquer(sl, e.getExplosion(), e.getAffectedBlocks());
    }

    /** Retire de `blocks` les blocs de territoire que l'explosion ne peut pas toucher. Inactif si
     *  Config.PROTECT_EXPLOSIONS est désactivé. Les explosions de mobs sans responsable sont
     *  toujours bloquées en territoire ; sinon WarRules tranche pour le responsable. TNT exceptée
     *  quand le responsable est membre ou de confiance, que la nation autorise la TNT et que le
     *  centre est chez elle — hors parcelle fermée où il n'a pas accès. */
    public static void shield(ServerLevel sl, net.minecraft.world.level.Explosion ex,
                              java.util.Collection<BlockPos> blocks) {
        if (!fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.PROTECT_EXPLOSIONS)) return;
        // An empty list has nothing to filter, so the nation data is not loaded.
        if (sl.dimension() != Level.OVERWORLD || blocks.isEmpty()) return;
        NationData d = NationData.get(sl.getServer());
        // source vivante : l'indirecte d'abord, sinon la directe si elle est vivante
        LivingEntity src = ex.getIndirectSourceEntity();
        if (src == null) src = ex.getDirectSourceEntity() instanceof LivingEntity le ? le : null;
        // mob sans joueur responsable
        boolean mob = src != null && !(src instanceof Player) && WarRules.culprit(src) == null;
        // With no living source, the culprit is looked up on the direct source, for example the
        // TNT entity.
        java.util.UUID culprit = WarRules.culprit(src != null ? src : ex.getDirectSourceEntity());
        boolean tnt = isTnt(ex.getDirectSourceEntity());
        BlockPos center = BlockPos.containing(ex.center());
        // Only TNT needs the nation at the centre. Otherwise it stays null, and the TNT branch
        // never applies.
        Nation centerOwner = tnt ? d.ownerAt(ChunkPos.asLong(center)) : null;
        java.util.function.Predicate<BlockPos> shielded = pos -> {
            Nation o = d.ownerAt(ChunkPos.asLong(pos));
            if (o == null) return false; // sans nation : laissé à la logique Minecraft
            boolean insider = culprit != null && (o.isMember(culprit) || trustedHere(d, o, culprit, pos));
            // TNT d'un membre ou d'un joueur de confiance, centrée chez la nation qui l'autorise :
            // seule une parcelle fermée reste protégée, si le centre est hors d'elle ou si le
            // responsable n'y a pas accès
            if (tnt && o.allowTnt && o == centerOwner && insider) {
                Parcels.Parcel parcel = ownedParcel(d, o, pos);
                // Here culprit is not null, because insider requires it.
                return parcel != null && (!parcel.contains(center.getX(), center.getZ())
                        || !culprit.equals(parcel.owner) && !parcel.friends.containsKey(culprit));
            }
            // An unattended mob's blast is always blocked in territory. Otherwise WarRules
            // decides, and the culprit may be null.
            return mob || !WarRules.allowed(sl, pos, culprit);
        };
        blocks.removeIf(pos -> {
            if (shielded.test(pos)) return true;
            // une partie de porte suit la protection de son ancre
            BlockPos a = doorAnchor(sl, pos);
            // Parts follow their anchor. A DoorBlock is its own anchor and was already tested
            // above.
            return a != null && !a.equals(pos) && shielded.test(a);
        });
    }
}
