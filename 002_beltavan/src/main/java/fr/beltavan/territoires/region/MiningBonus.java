/*
 * Adds extra drops when a player breaks iron, coal, copper or gold ore, ripe wheat, or a log in
 * the overworld, inside a chunk owned by the player's own nation. onDrops names the resource with
 * resourceOf and adds up the percentage from bonusFor. That sum is the nation's production bonus,
 * a per-resource modifier, and the bonus of each active region containing the block. It then
 * counts matching drops and passes them to accumulate. accumulate keeps fractional remainders in
 * ACC for each player and resource across breaks, and only whole items are appended to the drop
 * list.
 */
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
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/** Bonus de production appliqué aux objets lâchés par les blocs qu'un joueur casse sur le
 * territoire de sa nation (bonus de nation + régions actives). Les fractions s'accumulent
 * par joueur et par ressource. */
public final class MiningBonus {
    private MiningBonus() {}

    /**
     * Maps player to resource key to the fractional remainder left after the last break. Only
     * reset clears it.
     */
    private static final Map<UUID, Map<String, Double>> ACC = new HashMap<>();

    public static void register(net.neoforged.bus.api.IEventBus bus) {
        bus.addListener(MiningBonus::onDrops);
    }

    /** Ressource extraite d'un bloc, ou null si le bloc n'est pas concerné. */
    public static String resourceOf(BlockState s) {
        // The first matching tag wins. Wheat counts only at full growth, so breaking young crops
        // earns nothing.
        if (s.is(Tags.Blocks.ORES_IRON)) return "fer";
        if (s.is(Tags.Blocks.ORES_COAL)) return "charbon";
        if (s.is(Tags.Blocks.ORES_COPPER)) return "cuivre";
        if (s.is(Tags.Blocks.ORES_GOLD)) return "or";
        if (s.is(Blocks.WHEAT) && s.getBlock() instanceof CropBlock crop && crop.isMaxAge(s)) return "ble";
        if (s.is(BlockTags.LOGS)) return "bois";
        return null;
    }

    /** pct% sur {@code amount} items ; renvoie la partie entière à poser, le reliquat reste. */
    public static int accumulate(UUID player, String key, int amount, double pct) {
        // Returns 0 and leaves the stored remainder untouched.
        if (amount <= 0 || pct <= 0) return 0;
        Map<String, Double> m = ACC.computeIfAbsent(player, k -> new HashMap<>());
        // Example with pct 30 and amount 2: the first break gives v = 0.6 and returns 0. The next
        // gives v = 1.2, returns 1 and stores 0.2. The 1e-9 absorbs floating error, so a sum just
        // below 1 still counts as 1.
        double v = m.getOrDefault(key, 0.0) + amount * pct / 100.0;
        int whole = (int) Math.floor(v + 1e-9);
        m.put(key, v - whole);
        return whole;
    }

    public static double bonusFor(ServerLevel level, ServerPlayer p, String res, BlockPos pos) {
        NationData d = NationData.get(level.getServer());
        Nation n = d.ofPlayer(p.getUUID());
        // Returns 0 when the player has no nation, or when the chunk's owner is not that same
        // Nation object.
        if (n == null || n != d.ownerAt(new ChunkPos(pos))) return 0;
        return bonusFor(n, res, pos.getX() + .5, pos.getZ() + .5);
    }

    public static double bonusFor(Nation n, String res, double x, double z) {
        // Only regions listed in activeRegions add their bonus, unlike RegionRegistry.bonusAt,
        // which sums every region.
        double pct = n.productionBonus + n.mod("res:" + res);
        for (RegionDef r : RegionRegistry.at(x, z)) {
            if (n.activeRegions.contains(r.id())) pct += r.bonus().getOrDefault(res, 0);
        }
        return pct;
    }

    private static void onDrops(BlockDropsEvent e) {
        if (!(e.getBreaker() instanceof ServerPlayer p) || e.getLevel().dimension() != Level.OVERWORLD) return;
        ServerLevel level = e.getLevel();
        BlockPos pos = e.getPos();
        BlockState state = e.getState();
        String res = resourceOf(state);
        // Blocks that are not one of the listed resources, and breaks with no drops, get nothing.
        if (res == null || e.getDrops().isEmpty()) return;
        double pct = bonusFor(level, p, res, pos);
        if (pct <= 0) return;
        Item self = state.getBlock().asItem();
        boolean isLog = "bois".equals(res);
        ItemStack model = ItemStack.EMPTY;
        int count = 0;
        for (net.minecraft.world.entity.item.ItemEntity ie : e.getDrops()) {
            ItemStack st = ie.getItem();
            // Except for logs, drops equal to the block's own item, such as a whole ore block, are
            // not multiplied.
            if (!isLog && st.is(self)) continue;
            if ("ble".equals(res) && !st.is(Items.WHEAT)) continue;
            // The first stack left becomes the model, and only stacks with the same item and
            // components are counted. Example: 2 raw items at 50% give 1.0, so one extra item.
            if (model.isEmpty()) model = st.copyWithCount(1);
            if (ItemStack.isSameItemSameComponents(model, st)) count += st.getCount();
        }
        int extra = accumulate(p.getUUID(), res, count, pct);
        // If nothing qualified, count is 0, so accumulate returns 0 and the stored fraction is
        // unchanged.
        if (extra <= 0 || model.isEmpty()) return;
        add(e.getDrops(), level, pos, model.copyWithCount(extra));
    }

    private static void add(List<net.minecraft.world.entity.item.ItemEntity> drops, ServerLevel level, BlockPos pos,
                            ItemStack st) {
        net.minecraft.world.entity.item.ItemEntity ie = new net.minecraft.world.entity.item.ItemEntity(level,
                pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, st);
        ie.setDefaultPickUpDelay();
        drops.add(ie);
    }

    static void reset() {
        ACC.clear();
    }

    public static List<RegionDef> regionsOf(Nation n) {
        List<RegionDef> out = new ArrayList<>();
        for (RegionDef r : RegionRegistry.all()) {
            // Regions with state ids match a nation through its states. Other regions match when
            // the centre of any claimed chunk, chunk*16+8, lies inside them. The break adds each
            // region at most once.
            if (!r.states().isEmpty()) {
                for (int st : n.states) {
                    if (r.states().contains(st)) {
                        out.add(r);
                        break;
                    }
                }
            } else {
                for (long c : n.claims) {
                    double cx = ChunkPos.getX(c) * 16 + 8;
                    double cz = ChunkPos.getZ(c) * 16 + 8;
                    if (r.contains(cx, cz)) {
                        out.add(r);
                        break;
                    }
                }
            }
        }
        return out;
    }
}
