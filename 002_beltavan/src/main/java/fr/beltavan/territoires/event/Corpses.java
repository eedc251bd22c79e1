/*
 * On a player's death, puts a player head at a free spot and keeps a copy of the drops in a Corpse
 * record in overworld saved data. Right-clicking the head opens a 54-slot chest view, and the
 * menu's container writes each change back to that record. On close, the record and head are
 * rewritten or removed. OPEN is kept in memory only and maps a corpse key to the UUID of the
 * player searching it; it blocks a second viewer and defers removal by breaking or expiry. A
 * once-per-second tick clears expired corpses. Explosions spare corpse blocks, and only creative
 * operators can break one.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Corps : à la mort, un crâne du joueur apparaît là où il est tombé et garde
 *  son équipement pendant une durée configurable ; n'importe qui peut le fouiller. */
public final class Corpses {
    private Corpses() {}

    /**
     * items holds the stored stacks; expires is in epoch milliseconds.
     */
    public record Corpse(ResourceKey<Level> dim, BlockPos pos, UUID owner,
                         String name, List<ItemStack> items, long expires) {}

    /** Corps actuellement ouvert (clé pos) → éviter qu'un 2e joueur l'ouvre
     *  en même temps. */
    private static final Map<Long, UUID> OPEN = new HashMap<>();

    /**
     * Counts server ticks so expiry is checked once every 20.
     */
    private static int ticks;

    public static void register(IEventBus bus) {
        // onDrops returns early on an already cancelled event, and it cancels the event itself
        // once a corpse is made.
        bus.addListener(EventPriority.LOWEST, Corpses::onDrops); // après les autres gardes
        // Runs first so a click on a corpse head opens the corpse before any other handler acts on
        // the block.
        bus.addListener(EventPriority.HIGHEST, Corpses::onUse);
        // Le corps ne se casse pas.
        bus.addListener(EventPriority.HIGHEST,
                (BlockEvent.BreakEvent e) -> {
            // Only positions holding a stored corpse are affected; other breaks pass untouched.
            if (e.getLevel() instanceof ServerLevel l
                    && store(l.getServer()).at(l.dimension(), e.getPos()) != null) {
                // Seul un admin créatif peut le retirer : ses items tombent au sol.
                if (e.getPlayer() != null && e.getPlayer().isCreative()
                        && e.getPlayer().hasPermissions(2)) {
                    remove(l, e.getPos(), true);
                    return;
                }
                e.setCanceled(true);
                if (e.getPlayer() != null)
                    e.getPlayer().displayClientMessage(
                            Tr.c("Un corps ne se casse pas : clic droit pour le fouiller.")
                                    .withStyle(ChatFormatting.GRAY), true);
            }
        });
        // Explosion : les corps sont retirés des blocs détruits.
        bus.addListener((ExplosionEvent.Detonate e) -> {
            if (!(e.getLevel() instanceof ServerLevel l)) return;
            Store s = store(l.getServer());
            if (s.list.isEmpty()) return;
            // Corpse positions are taken out of the blast list, so the head and its record
            // survive.
            e.getAffectedBlocks().removeIf(p -> s.at(l.dimension(), p) != null);
        });
        // Expiration → crâne retiré, items au sol selon la config.
        bus.addListener((ServerTickEvent.Post e) -> {
            // Example: ticks 20, 40, 60 pass the check, and the 19 ticks in between return at
            // once.
            if (++ticks % 20 != 0) return;     // vérif chaque seconde
            Store s = store(e.getServer());
            if (s.list.isEmpty()) return;
            long now = System.currentTimeMillis();
            // Iterates a copy because remove below changes s.list.
            for (Corpse c : new ArrayList<>(s.list)) {
                if (now < c.expires()) continue;
                var l = e.getServer().getLevel(c.dim());
                // If the dimension no longer exists, the record is dropped and its items are not
                // spawned anywhere.
                if (l == null) { s.list.remove(c); s.setDirty(); continue; }
                // Chunk non chargé : on réessaie plus tard.
                if (!l.isLoaded(c.pos())) continue;
                // remove does nothing while someone is searching the corpse, so it is tried again
                // on the next check.
                remove(l, c.pos(), Config.get(Config.CORPSE_DROP_AT_END));
            }
        });
    }

    /** Optionnel : si le module Arène est présent, lui demande si le joueur
     *  est un tribut. Sans Arène → false. */
    static boolean arena(ServerPlayer sp) {
        // The class is looked up on every call. Any failure, including a null result that fails
        // unboxing, gives false.
        try {
            var c = Class.forName("beltavan.arena.ArenaApi");
            return (Boolean) c.getMethod("tribut", ServerPlayer.class).invoke(null, sp);
        } catch (Throwable t) { return false; }
    }

    /** Mort d'un joueur → corps qui garde ses drops. */
    private static void onDrops(LivingDropsEvent e) {
        if (e.isCanceled()) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!Config.get(Config.CORPSES)) return;
        ServerLevel l = sp.serverLevel();
        // With keepInventory on, no corpse is made.
        if (l.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        if (e.getDrops().isEmpty()) return;
        // Players reported as tributes by the arena keep the normal drop behaviour.
        if (arena(sp)) return;

        BlockPos pos = spot(l, sp.blockPosition());
        if (pos == null) return; // pas d'emplacement → on laisse vanilla

        // Copies of the non-empty stacks are kept; the drops themselves are cleared below.
        List<ItemStack> items = new ArrayList<>();
        for (var ie : e.getDrops()) {
            var st = ie.getItem();
            if (!st.isEmpty()) items.add(st.copy());
        }
        if (items.isEmpty()) return;

        // Turns yaw into one of 16 skull rotations: yaw 90 gives round(4.0)=4, yaw -45 gives -2,
        // then floorMod gives 14.
        int rot = Math.floorMod(java.lang.Math.round(sp.getYRot() / 22.5f), 16);
        // Flag 3 updates neighbours and sends the change to clients.
        l.setBlock(pos, Blocks.PLAYER_HEAD.defaultBlockState().setValue(SkullBlock.ROTATION, rot), 3);
        if (l.getBlockEntity(pos) instanceof SkullBlockEntity skull)
            skull.setOwner(new ResolvableProfile(sp.getGameProfile()));

        // Example: 30 minutes adds 1800000 ms to the current time.
        long expires = System.currentTimeMillis() + Config.get(Config.CORPSE_MINUTES) * 60_000L;
        Store s = store(l.getServer());
        s.list.add(new Corpse(l.dimension(), pos.immutable(),
                sp.getUUID(), sp.getGameProfile().getName(), items, expires));
        s.setDirty();

        // Clearing and cancelling keeps the normal drops from also spawning, so the items exist
        // only in the corpse.
        e.getDrops().clear();
        e.setCanceled(true);

        sp.sendSystemMessage(Tr.c(Tr.f(
                "Votre corps garde votre équipement en %s, %s, %s pendant %s min. "
                        + "N'importe qui peut le fouiller.",
                pos.getX(), pos.getY(), pos.getZ(), Config.get(Config.CORPSE_MINUTES)))
                .withStyle(ChatFormatting.GOLD));
    }

    /** Premier emplacement libre en montant (jusqu'à 8 blocs) : air ou
     *  remplaçable, hors lave, sans autre corps. */
    static BlockPos spot(ServerLevel l, BlockPos at) {
        // Clamps Y between one above the minimum build height and two below the maximum; a death
        // at y=-100 with a minimum of -64 starts at -63.
        BlockPos p = new BlockPos(at.getX(), java.lang.Math.max(l.getMinBuildHeight() + 1,
                java.lang.Math.min(l.getMaxBuildHeight() - 2, at.getY())), at.getZ());
        Store s = store(l.getServer());
        // Tries the starting block and the seven above it, returning the first that is air or
        // replaceable, has no lava and holds no corpse.
        for (int dy = 0; dy < 8; dy++) {
            BlockPos q = p.above(dy);
            var st = l.getBlockState(q);
            if ((st.isAir() || st.canBeReplaced())
                    && !st.getFluidState().is(FluidTags.LAVA)
                    && s.at(l.dimension(), q) == null) return q;
        }
        return null;
    }

    /** Clic droit sur le crâne : ouvre le corps comme un coffre. À la
     *  fermeture, ce qui reste y est gardé ; s'il est vide, le crâne disparaît. */
    private static void onUse(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        Store s = store(l.getServer());
        // Worlds with no corpse skip the per-click list scan.
        if (s.list.isEmpty()) return;
        Corpse c = s.at(l.dimension(), e.getPos());
        if (c == null) return;

        // Cancelled before the hand check, so the off-hand click is also stopped while only the
        // main hand opens the menu.
        e.setCanceled(true);
        if (e.getHand() != InteractionHand.MAIN_HAND) return;

        long key = key(l, c.pos());
        UUID viewer = OPEN.get(key);
        // A viewer who is offline no longer counts, so a stale OPEN entry does not lock the
        // corpse.
        if (viewer != null && !viewer.equals(sp.getUUID())
                && l.getServer().getPlayerList().getPlayer(viewer) != null) {
            sp.displayClientMessage(Tr.c("Quelqu'un fouille déjà ce corps.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Chaque changement de l'inventaire est reporté dans le store.
        SimpleContainer box = new SimpleContainer(54) {
            // The record is immutable, so each change builds a new Corpse from the non-empty slots
            // and puts it at the old one's index.
            @Override public void setChanged() {
                super.setChanged();
                Corpse cur = s.at(c.dim(), c.pos());
                if (cur == null) return;     // retiré entre-temps, stopOpen tranche
                List<ItemStack> now = new ArrayList<>();
                for (int k = 0; k < getContainerSize(); k++)
                    if (!getItem(k).isEmpty()) now.add(getItem(k).copy());
                // Keeps the record's place in the list; only its item list changes.
                s.list.set(s.list.indexOf(cur),
                        new Corpse(cur.dim(), cur.pos(), cur.owner(), cur.name(),
                                now, cur.expires()));
                s.setDirty();
            }

            // Clears the OPEN entry first, then stores whatever is left, or drops it on the ground
            // if the record disappeared.
            @Override public void stopOpen(Player p) {
                super.stopOpen(p);
                OPEN.remove(key);
                List<ItemStack> left = new ArrayList<>();
                for (int i = 0; i < getContainerSize(); i++)
                    if (!getItem(i).isEmpty()) left.add(getItem(i).copy());
                Corpse cur = s.at(c.dim(), c.pos());
                if (cur == null) {
                    // Corps retiré pendant la fouille : le butin retombe au sol.
                    for (ItemStack st : left)
                        Containers.dropItemStack(l,
                                c.pos().getX() + .5, c.pos().getY() + .5, c.pos().getZ() + .5, st);
                    return;
                }
                // The old record is replaced: if nothing is left the head is removed, otherwise a
                // record with the remaining items and the same expiry is added.
                s.list.remove(cur);
                if (left.isEmpty()) {
                    if (l.getBlockState(c.pos()).is(Blocks.PLAYER_HEAD)) l.removeBlock(c.pos(), false);
                } else s.list.add(new Corpse(cur.dim(), cur.pos(), cur.owner(), cur.name(),
                        left, cur.expires()));
                s.setDirty();
            }
        };
        // The first 54 stacks fill the box. Each setItem triggers setChanged, so once filling is
        // done the record holds only the boxed stacks and the overflow dropped here is no longer
        // stored.
        int i = 0;
        List<ItemStack> extra = new ArrayList<>();
        for (ItemStack st : c.items()) { if (i < 54) box.setItem(i++, st.copy()); else extra.add(st.copy()); }
        // Surplus au-delà de 54 cases : au sol.
        for (ItemStack st : extra)
            Containers.dropItemStack(l,
                    c.pos().getX() + .5, c.pos().getY() + 1, c.pos().getZ() + .5, st);

        // Marked open before the menu appears so a concurrent click is refused.
        OPEN.put(key, sp.getUUID());
        l.playSound(null, c.pos(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8f, 0.8f);
        // A six-row chest menu has 54 slots, matching the container size.
        sp.openMenu(new SimpleMenuProvider((id, inv, p) ->
                ChestMenu.sixRows(id, inv, box), Tr.c(Tr.f("Corps de %s", c.name()))));
    }

    /** Retire le corps (sauf s'il est en cours de fouille), fait tomber ses
     *  items si demandé et enlève le crâne. */
    static void remove(ServerLevel l, BlockPos pos, boolean drop) {
        Store s = store(l.getServer());
        Corpse c = s.at(l.dimension(), pos);
        // Returning early here leaves both the record and the head in place.
        if (c == null || OPEN.containsKey(key(l, pos))) return; // un joueur fouille encore
        s.list.remove(c);
        s.setDirty();
        // When drop is true, items spawn at the block centre before the head is cleared.
        if (drop) for (ItemStack st : c.items())
            Containers.dropItemStack(l,
                    pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, st);
        // The block is removed only if it is still a player head, so a block placed there since is
        // left alone.
        if (l.getBlockState(pos).is(Blocks.PLAYER_HEAD)) l.removeBlock(pos, false);
    }

    static long key(ServerLevel l, BlockPos p) {
        // Packed position times 31 plus the hash of the dimension id, so the same coordinates in
        // different dimensions get different keys.
        return p.asLong() * 31L + l.dimension().location().hashCode();
    }

    /** Données sauvegardées avec l'overworld : survivent au redémarrage. */
    static Store store(MinecraftServer server) {
        // Loads the data on first use, or creates an empty store, and caches it under this name in
        // the overworld's storage.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Store::new, Store::load), "paxterritoires_corps");
    }

    public static final class Store extends SavedData {
        final List<Corpse> list = new ArrayList<>();

        /**
         * Linear scan that returns the first record with the same dimension and position, or null.
         */
        Corpse at(ResourceKey<Level> dim, BlockPos pos) {
            for (Corpse c : list)
                if (c.dim().equals(dim) && c.pos().equals(pos)) return c;
            return null;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag all = new ListTag();
            for (Corpse c : list) {
                CompoundTag t = new CompoundTag();
                t.putString("dim", c.dim().location().toString());
                t.putLong("pos", c.pos().asLong());
                t.putUUID("owner", c.owner());
                t.putString("name", c.name());
                t.putLong("expires", c.expires());
                ListTag items = new ListTag();
                for (ItemStack st : c.items())
                    if (!st.isEmpty()) items.add(st.save(reg));
                t.put("items", items);
                all.add(t);
            }
            tag.put("corps", all);
            return tag;
        }

        /**
         * 10 is the tag type id for compound entries. A bad entry is logged and skipped, and any
         * item stack that fails to parse is left out.
         */
        static Store load(CompoundTag tag, HolderLookup.Provider reg) {
            Store s = new Store();
            for (var tagg : tag.getList("corps", 10)) {
                var t = (CompoundTag) tagg;
                try {
                    List<ItemStack> items = new ArrayList<>();
                    for (var it : t.getList("items", 10))
                        ItemStack.parse(reg, it).ifPresent(items::add);
                    s.list.add(new Corpse(ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(t.getString("dim"))),
                            BlockPos.of(t.getLong("pos")), t.getUUID("owner"),
                            t.getString("name"), items, t.getLong("expires")));
                } catch (RuntimeException ex) {
                    PaxTerritoires.LOGGER.warn("Corps illisible ignoré", ex);
                }
            }
            return s;
        }
    }
}
