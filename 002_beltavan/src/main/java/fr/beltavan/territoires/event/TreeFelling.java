package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.region.MiningBonus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Abattage d'arbre d'un coup : casser un tronc à la hache sans se baisser (SHIFT désactive l'abattage)
 * abat tout l'arbre. L'arbre doit être naturel (feuilles persistantes = artificiel, pas d'abattage).
 * Les items tombent au pied de l'arbre ; la hache s'use d'un point par tronc.
 *
 * <p>Peu après l'abattage, les feuilles naturelles restées sans tronc autour de l'arbre sont retirées
 * en lâchant leurs items.
 */
public final class TreeFelling {

    private TreeFelling() {
    }

    /**
     * Area to sweep for leftover leaves (both corners inclusive) and the game time from which the
     * sweep may run.
     */
    private record Canopy(ServerLevel level, BlockPos min, BlockPos max, long at) {
    }

    /**
     * One list shared by every level; it is only touched from the break and tick handlers.
     */
    private static final List<Canopy> PENDING = new ArrayList<>();

    public static void register(IEventBus bus) {
        bus.addListener(EventPriority.LOW, TreeFelling::onBreak); // après les autres écouteurs
        bus.addListener(TreeFelling::onTick);
    }

    private static boolean isLog(BlockState s) {
        return s.is(BlockTags.LOGS);
    }

    private static boolean isFoliage(BlockState s) {
        if (s.getBlock() instanceof LeavesBlock) {
            return !s.getValue(LeavesBlock.PERSISTENT); // feuilles persistantes = artificielles
        }
        return s.is(BlockTags.WART_BLOCKS) || s.is(Blocks.SHROOMLIGHT);
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        if (!Config.get(Config.TREE_FELL)) {
            return;
        }
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getPlayer() instanceof ServerPlayer sp)) {
            return;
        }
        if (sp.isShiftKeyDown() || sp.isCreative() || sp.isSpectator()) {
            return;
        }
        BlockState first = e.getState();
        if (!isLog(first)) {
            return;
        }
        ItemStack axe = sp.getMainHandItem();
        if (axe.isEmpty() || !axe.canPerformAction(ItemAbilities.AXE_DIG)) {
            return;
        }
        BlockPos origin = e.getPos();
        int max = Config.get(Config.TREE_FELL_MAX);

        // Parcours des troncs connectés (voisins au même niveau ou au-dessus, diagonales comprises).
        List<BlockPos> logs = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        int foliage = 0;
        Set<BlockPos> foliageSeen = new HashSet<>();
        // The origin counts toward max, so at most max - 1 extra logs are ever felled; with max of
        // 1 or less the check below always falls back to normal breaking.
        while (!queue.isEmpty() && logs.size() < max) {
            BlockPos p = queue.poll();
            logs.add(p);
            for (int dx = -1; dx <= 1; dx++) {
                // dy never goes below 0 and neighbours under the origin's Y are skipped, so the
                // search only climbs and never follows a trunk downward.
                for (int dy = 0; dy <= 1; dy++) { // tronc qui monte ou plat
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        BlockPos n = p.offset(dx, dy, dz);
                        // seen also marks non-log neighbours, so every position is read at most
                        // once per felling.
                        if (n.getY() < origin.getY() || !seen.add(n)) {
                            continue;
                        }
                        BlockState s = level.getBlockState(n);
                        if (isLog(s)) {
                            queue.add(n);
                        } else if (foliage < 8 && isFoliage(s) && foliageSeen.add(n)) {
                            foliage++;
                        }
                    }
                }
            }
            // Leaves directly under a log count too, since the upward scan never looks below.
            for (BlockPos n : List.of(p.below())) { // feuilles juste sous le tronc
                BlockState s = level.getBlockState(n);
                if (foliage < 8 && isFoliage(s) && foliageSeen.add(n)) {
                    foliage++;
                }
            }
        }
        // Needs at least one other log and 3 natural foliage blocks; log columns with only
        // persistent leaves break one block at a time.
        if (logs.size() < 2 || foliage < 3) {
            return; // pas un arbre naturel : cassage normal
        }

        // Abattage des autres troncs (le premier est cassé normalement) : items, usure de hache, pas de
        // rupture de feuilles (confiée au retrait planifié). On s'arrête avant que la hache ne casse.
        int minX = origin.getX(), minY = origin.getY(), minZ = origin.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        int felled = 0;
        int logItems = 0;
        // Index 0 is the origin, which the event itself breaks.
        for (int i = 1; i < logs.size(); i++) {
            BlockPos p = logs.get(i);
            // Stops while one durability point is left, so this loop never destroys the axe: with
            // max damage 59 it stops at damage 58.
            if (axe.isEmpty() || axe.getDamageValue() >= axe.getMaxDamage() - 1) {
                break;
            }
            // Protected logs are skipped, not a reason to stop; the bounding box only grows over
            // logs actually felled.
            if (!ProtectionEvents.canAct(sp, level, p)) {
                continue;
            }
            BlockState s = level.getBlockState(p);
            if (!isLog(s)) {
                continue;
            }
            // Drops are computed before the block becomes air, while its state and block entity
            // still exist.
            List<ItemStack> drops = Block.getDrops(s, level, p, level.getBlockEntity(p), sp, axe);
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            level.levelEvent(2001, p, Block.getId(s)); // son de casse + particules
            for (ItemStack d : drops) {
                // Compte le bois récolté pour le bonus de bois.
                if (d.is(s.getBlock().asItem())) {
                    logItems += d.getCount();
                }
                // Every drop lands at the origin, not where its log stood.
                Block.popResource(level, origin, d);
            }
            axe.hurtAndBreak(1, sp, EquipmentSlot.MAINHAND);
            sp.causeFoodExhaustion(0.005f);
            felled++;
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        if (felled == 0) {
            return;
        }
        // Bonus de bois : la fraction accumulée se matérialise.
        double pct = MiningBonus.bonusFor(level, sp, "bois", origin);
        int extra = MiningBonus.accumulate(sp.getUUID(), "bois", logItems, pct);
        if (extra > 0) {
            // The bonus item is always the first log's item, even when the tree mixes log types.
            Block.popResource(level, origin, new ItemStack(first.getBlock().asItem(), extra));
        }
        // Counts only the logs felled here, not the origin.
        sp.awardStat(Stats.BLOCK_MINED.get(first.getBlock()), felled);
        // The sweep area extends 6 blocks sideways and above, 2 below; the 20-tick delay leaves
        // time for leaf distances to update once the trunk is gone.
        PENDING.add(new Canopy(level, new BlockPos(minX - 6, minY - 2, minZ - 6),
                new BlockPos(maxX + 6, maxY + 6, maxZ + 6), level.getGameTime() + 20));
    }

    /** Retire les feuilles naturelles restées sans tronc autour d'un arbre abattu (une zone par tick). */
    private static void onTick(ServerTickEvent.Post e) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Canopy> it = PENDING.iterator();
        while (it.hasNext()) {
            Canopy c = it.next();
            if (c.level().getGameTime() < c.at()) {
                continue;
            }
            // Removed before the sweep, and the return below limits the work to one area per tick.
            it.remove();
            for (BlockPos p : BlockPos.betweenClosed(c.min(), c.max())) {
                BlockState s = c.level().getBlockState(p);
                if (s.getBlock() instanceof LeavesBlock && !s.getValue(LeavesBlock.PERSISTENT)
                        && s.getValue(LeavesBlock.DISTANCE) >= 7) { // détachées de tout tronc
                    Block.dropResources(s, c.level(), p);
                    c.level().removeBlock(p, false);
                }
            }
            return;
        }
    }
}
