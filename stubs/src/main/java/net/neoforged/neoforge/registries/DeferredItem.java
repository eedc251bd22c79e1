// Stand-in for NeoForge (not served): a deferred holder of an item.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    protected DeferredItem(ResourceKey<Item> key) { super(key); }

    public static <T extends Item> DeferredItem<T> createItem(ResourceLocation key) {
        return new DeferredItem<>(ResourceKey.create(Registries.ITEM, key));
    }
}
