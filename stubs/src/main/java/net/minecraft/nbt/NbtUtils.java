// Stand-in for Minecraft (not served): NBT helpers for UUIDs and block states.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Optional;
import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag t) || t.size() != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        int[] a = t.getAsIntArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** {Name: "minecraft:oak_door", Properties: {facing: "north", ...}} */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag t = new CompoundTag();
        t.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.getValues().forEach((p, v) -> props.putString(p.getName(), ((Property) p).getName((Comparable) v)));
            t.put("Properties", props);
        }
        return t;
    }

    /** The state written by writeBlockState; air when the block is unknown, its default value for an unknown property value. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return air();
        ResourceLocation id = ResourceLocation.parse(tag.getString("Name"));
        Optional<? extends net.minecraft.core.Holder<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return air();
        BlockState state = block.get().value().defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag props = tag.getCompound("Properties");
            for (String k : props.getAllKeys()) {
                Property<?> p = block.get().value().getStateDefinition().getProperty(k);
                // A value that fails to parse is skipped silently; Minecraft also keeps the
                // default but logs a warning.
                if (p != null) state = set(state, p, props.getString(k));
            }
        }
        return state;
    }

    private static BlockState air() { return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("air")).defaultBlockState(); }

    private static <T extends Comparable<T>> BlockState set(BlockState s, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        return v.isPresent() ? s.setValue(p, v.get()) : s;
    }
}
