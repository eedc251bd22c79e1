// Stand-in for NeoForge (not served): a deferred holder of a block.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    protected DeferredBlock(ResourceKey<Block> key) { super(key); }

    public static <T extends Block> DeferredBlock<T> createBlock(ResourceLocation key) {
        return new DeferredBlock<>(ResourceKey.create(Registries.BLOCK, key));
    }
}
