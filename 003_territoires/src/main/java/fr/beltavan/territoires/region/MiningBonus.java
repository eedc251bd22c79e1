package fr.beltavan.territoires.region;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Bonus de production : les drops des minerais, du bois et du blé mûr cassés
 * par un joueur dans le territoire de sa nation sont augmentés du bonus (%)
 * applicable.
 *
 * Accumulateur par ressource et par joueur : un bonus de 50% donne +1 item
 * tous les deux blocs. Le bloc lui-même (toucher de soie) n'est pas compté,
 * sauf pour le bois.
 */
public final class MiningBonus {
    private MiningBonus() {}

    /**
     * Fractional remainder per player and per resource. In this class, only reset() clears it.
     */
    private static final Map<UUID, Map<String, Double>> ACC = new HashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener(MiningBonus::onDrops);
    }

    /** Ressource comptée pour un bloc cassé (null si rien). */
    public static String resourceOf(BlockState s) {
        // The first match wins, so the order of the checks matters.
        if (s.is(Tags.Blocks.ORES_IRON)) return "fer";
        if (s.is(Tags.Blocks.ORES_COAL)) return "charbon";
        if (s.is(Tags.Blocks.ORES_COPPER)) return "cuivre";
        if (s.is(Tags.Blocks.ORES_GOLD)) return "or";
        // Wheat counts only at its maximum age.
        if (s.is(Blocks.WHEAT) && s.getBlock() instanceof CropBlock crop && crop.isMaxAge(s)) return "ble";
        if (s.is(BlockTags.LOGS)) return "bois";
        return null;
    }

    /**
     * Accumulateur pur (testable) : ajoute {@code pct}% du drop au reste
     * accumulé du joueur pour cette clé et renvoie la part entière gagnée.
     */
    public static int accumulate(UUID player, String key, int amount, double pct) {
        // A non-positive amount or pct leaves the state untouched and creates no entry.
        if (amount <= 0 || pct <= 0) return 0;
        Map<String, Double> m = ACC.computeIfAbsent(player, k -> new HashMap<>());
        // Example at 50%: the first block gives 0.5, so 0 extra. The second gives 1.0, so 1 extra
        // and a remainder of 0.
        double v = m.getOrDefault(key, 0.0) + amount * pct / 100.0;
        // The epsilon keeps sums that should reach an integer from being floored one short by
        // rounding error.
        int whole = (int) Math.floor(v + 1e-9);
        m.put(key, v - whole);
        return whole;
    }

    /** Bonus total (%) d'un joueur pour sa ressource sur ce point du monde
     *  (général + modificateur de ressource + régions actives contenant le
     *  point). 0 hors du territoire de sa nation. */
    public static double bonusFor(ServerLevel level, ServerPlayer p, String res, BlockPos pos) {
        NationData d = NationData.get(level.getServer());
        Nation n = d.ofPlayer(p.getUUID());
        // The bonus applies only when the chunk belongs to the player's own nation.
        if (n == null || n != d.ownerAt(new ChunkPos(pos))) return 0;
        // Regions are tested at the block's center.
        return bonusFor(n, res, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** Bonus % d'une nation pour une ressource en (x,z) : général +
     *  modificateur de ressource + régions actives contenant le point. */
    public static double bonusFor(Nation n, String res, double x, double z) {
        // May be zero or negative. onDrops gives nothing then. Region bonuses count only for
        // regions the nation has active.
        double pct = n.productionBonus + n.mod("res:" + res);
        for (RegionDef r : RegionRegistry.at(x, z))
            if (n.activeRegions.contains(r.id()))
                pct += r.bonus().getOrDefault(res, 0);
        return pct;
    }

    private static void onDrops(BlockDropsEvent e) {
        if (!(e.getBreaker() instanceof ServerPlayer p)) return;
        // Overworld only.
        if (e.getLevel().dimension() != Level.OVERWORLD) return;
        ServerLevel level = e.getLevel();
        BlockPos pos = e.getPos();
        String res = resourceOf(e.getState());
        if (res == null || e.getDrops().isEmpty()) return;
        double pct = bonusFor(level, p, res, pos);
        if (pct <= 0) return;

        // Counting rules: the block's own item is skipped except for logs, and wheat counts only
        // the wheat item. Only stacks identical to the first counted stack add up, and the extra
        // drops are that item.
        Item self = e.getState().getBlock().asItem();
        boolean isLog = "bois".equals(res);
        ItemStack model = ItemStack.EMPTY;
        int count = 0;
        for (var ie : e.getDrops()) {
            ItemStack st = ie.getItem();
            if (!isLog && st.is(self)) continue;        // le bloc lui-même : pas de bonus
            if ("ble".equals(res) && !st.is(Items.WHEAT)) continue;
            if (model.isEmpty()) model = st.copyWithCount(1);
            if (ItemStack.isSameItemSameComponents(model, st)) count += st.getCount();
        }
        int extra = accumulate(p.getUUID(), res, count, pct);
        if (extra > 0 && !model.isEmpty()) add(e.getDrops(), level, pos, model.copyWithCount(extra));
    }

    private static void add(java.util.List<net.minecraft.world.entity.item.ItemEntity> drops,
                            ServerLevel level, BlockPos pos, ItemStack st) {
        var ie = new net.minecraft.world.entity.item.ItemEntity(level,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, st);
        // Keeps the usual pickup delay of a dropped item.
        ie.setDefaultPickUpDelay();
        drops.add(ie);
    }

    /** Vide les accumulateurs. */
    static void reset() { ACC.clear(); }

    /**
     * Les régions d'une nation : régions par États contenant au moins un de
     * ses États, ou régions géométriques couvrant le centre d'au moins un de
     * ses chunks.
     */
    public static List<RegionDef> regionsOf(Nation n) {
        List<RegionDef> out = new ArrayList<>();
        for (RegionDef r : RegionRegistry.all()) {
            // State regions match on any owned state. Circle regions match on any claimed chunk's
            // center.
            if (!r.states().isEmpty()) {
                for (int st : n.states)
                    if (r.states().contains(st)) { out.add(r); break; }
            } else {
                for (long c : n.claims) {
                    // Block at the center of the chunk: chunk * 16 + 8.
                    double cx = net.minecraft.world.level.ChunkPos.getX(c) * 16 + 8;
                    double cz = net.minecraft.world.level.ChunkPos.getZ(c) * 16 + 8;
                    if (r.contains(cx, cz)) { out.add(r); break; }
                }
            }
        }
        return out;
    }
}
