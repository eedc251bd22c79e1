// Stand-in for Minecraft (not served): free NBT data carried by an item stack.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import java.util.function.Consumer;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> op) {
        CustomData d = stack.getOrDefault(type, EMPTY).update(op);
        if (d.isEmpty()) stack.remove(type); else stack.set(type, d);
    }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type); else stack.set(type, of(tag));
    }

    public CustomData update(Consumer<CompoundTag> op) {
        CompoundTag t = tag.copy();
        op.accept(t);
        return new CustomData(t);
    }

    public CompoundTag copyTag() { return tag.copy(); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public boolean contains(String key) { return tag.contains(key); }

    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
