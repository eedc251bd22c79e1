// Stand-in for Minecraft (not served): the enchantments of an item stack, by id with their level.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Set;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /**
     * Keyed by id in this stub, where Minecraft keys them by enchantment holder.
     */
    private final Map<ResourceLocation, Integer> enchantments;

    public ItemEnchantments(Map<ResourceLocation, Integer> enchantments) { this.enchantments = Map.copyOf(enchantments); }

    public int getLevel(ResourceLocation id) { return enchantments.getOrDefault(id, 0); }
    public Set<ResourceLocation> keySet() { return enchantments.keySet(); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }
}
