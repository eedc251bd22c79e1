// Stand-in for NeoForge (not served): a capability of item stacks, with the providers mods registered.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ItemCapability<T, C> {
    final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new HashMap<>();

    private ItemCapability() { }

    /**
     * The name and class are ignored; each call makes a new capability.
     */
    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new ItemCapability<>();
    }

    /** The first non-null answer of the providers of the stack's item. */
    public T getCapability(ItemStack stack, C context) {
        for (ICapabilityProvider<ItemStack, C, T> p : providers.getOrDefault(stack.getItem(), List.of())) {
            T t = p.getCapability(stack, context);
            if (t != null) return t;
        }
        return null;
    }
}
