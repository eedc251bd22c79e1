// Stand-in for Minecraft (not served): the points of interest of a level, by position and type.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public class PoiManager {
    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }

    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), type); }
    public void remove(BlockPos pos) { records.remove(pos); }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occupancy) {
        long r2 = (long) radius * radius;
        // Occupancy is ignored here; the game keeps only records that match it.
        return records.entrySet().stream()
                .filter(e -> type.test(e.getValue()) && e.getKey().distSqr(center) <= r2 && pos.test(e.getKey()))
                .map(Map.Entry::getKey)
                .min(Comparator.comparingDouble(p -> p.distSqr(center)));
    }
}
