/*
 * Keeps one construction in progress: the table position and facing, the 3D zone it occupies, the
 * recipe, either an entity id or an item result, footprint sizes, timing, owner and the stacks
 * consumed. Progress queries compare a caller-supplied tick with startTick and durationTicks and
 * keep no state of their own. save writes every field under a fixed key, and load reads the same
 * keys back. Entity and Result are written only when present, and load puts back null and
 * ItemStack.EMPTY when they are absent. Empty stacks are dropped from Consumed in both directions.
 */
package fr.beltavan.paxsbw.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Construction en cours. Les sites sont sauvegardés en NBT. */
public final class BuildSite {
    /**
     * Also forms the tag() string and is the key SiteData.byId matches on.
     */
    public final UUID id;
    public final BlockPos tableOrigin;
    public final Direction facing;
    /** Emprise 3D du chantier. */
    public final BoundingBox zone;
    public final ResourceLocation recipeId;
    public final ResourceLocation entityId;   // null si résultat simple
    public final ItemStack result;            // vide si résultat engin
    public final float vehW, vehL, vehH;      // dimensions footprint
    /**
     * Both are in the same tick units as the now argument that progress, remainingTicks and isDone
     * take.
     */
    public final long startTick, durationTicks;
    public final UUID owner;
    public final String ownerName;
    public final List<ItemStack> consumed;

    public BuildSite(UUID id, BlockPos tableOrigin, Direction facing, BoundingBox zone,
                     ResourceLocation recipeId, ResourceLocation entityId, ItemStack result,
                     float vehW, float vehL, float vehH,
                     long startTick, long durationTicks, UUID owner, String ownerName,
                     List<ItemStack> consumed) {
        this.id = id;
        this.tableOrigin = tableOrigin;
        this.facing = facing;
        this.zone = zone;
        this.recipeId = recipeId;
        this.entityId = entityId;
        this.result = result;
        this.vehW = vehW;
        this.vehL = vehL;
        this.vehH = vehH;
        this.startTick = startTick;
        this.durationTicks = durationTicks;
        this.owner = owner;
        this.ownerName = ownerName;
        this.consumed = consumed;
    }

    /** Progression 0→1. */
    public double progress(long now) {
        // A zero or negative duration counts as finished, which also avoids dividing by zero.
        if (durationTicks <= 0) return 1.0;
        // For example, start 100, duration 200 and now 200 give 0.5. A now before the start is
        // clamped to 0, and a now after the end is clamped to 1.
        return Math.max(0.0, Math.min(1.0, (now - startTick) / (double) durationTicks));
    }

    public long remainingTicks(long now) {
        // Clamped at zero so an overdue site reports no time left. For example, start 100,
        // duration 200 and now 350 give 0 rather than -50.
        return Math.max(0, startTick + durationTicks - now);
    }

    public boolean isDone(long now) {
        // Turns true at exactly startTick + durationTicks, the same tick at which remainingTicks
        // first returns 0.
        return now >= startTick + durationTicks;
    }

    public AABB zoneAabb() {
        return AABB.of(zone);
    }

    /** Tag identifiant le site. */
    public String tag() {
        return "paxsbw_site_" + id;
    }

    public CompoundTag save(HolderLookup.Provider p) {
        CompoundTag t = new CompoundTag();
        t.putUUID("Id", id);
        t.putLong("Table", tableOrigin.asLong());
        // Stored as the 3D data value so load can rebuild it with Direction.from3DDataValue.
        t.putInt("Facing", facing.get3DDataValue());
        // Six ints, min corner then max corner; load reads z[0] to z[5] in this same order.
        t.putIntArray("Zone", new int[]{
                zone.minX(), zone.minY(), zone.minZ(), zone.maxX(), zone.maxY(), zone.maxZ()});
        t.putString("Recipe", recipeId.toString());
        if (entityId != null) t.putString("Entity", entityId.toString());
        if (!result.isEmpty()) t.put("Result", result.save(p));
        t.putFloat("VehW", vehW);
        t.putFloat("VehL", vehL);
        t.putFloat("VehH", vehH);
        t.putLong("Start", startTick);
        t.putLong("Duration", durationTicks);
        t.putUUID("Owner", owner);
        t.putString("OwnerName", ownerName);
        ListTag items = new ListTag();
        // Empty stacks are skipped, so the saved list can be shorter than consumed.
        for (ItemStack s : consumed) if (!s.isEmpty()) items.add(s.save(p));
        t.put("Consumed", items);
        return t;
    }

    public static BuildSite load(CompoundTag t, HolderLookup.Provider p) {
        // load expects this array to hold the six values in the order save wrote them.
        int[] z = t.getIntArray("Zone");
        List<ItemStack> consumed = new ArrayList<>();
        // Type 10 selects compound entries, which is what save wrote for each stack.
        for (var it : t.getList("Consumed", 10)) {
            ItemStack s = ItemStack.parseOptional(p, (CompoundTag) it);
            if (!s.isEmpty()) consumed.add(s);
        }
        return new BuildSite(
                t.getUUID("Id"),
                BlockPos.of(t.getLong("Table")),
                Direction.from3DDataValue(t.getInt("Facing")),
                new BoundingBox(z[0], z[1], z[2], z[3], z[4], z[5]),
                ResourceLocation.parse(t.getString("Recipe")),
                t.contains("Entity") ? ResourceLocation.parse(t.getString("Entity")) : null,
                t.contains("Result") ? ItemStack.parseOptional(p, t.getCompound("Result")) : ItemStack.EMPTY,
                t.getFloat("VehW"), t.getFloat("VehL"), t.getFloat("VehH"),
                t.getLong("Start"), t.getLong("Duration"),
                t.getUUID("Owner"), t.getString("OwnerName"),
                consumed);
    }
}
