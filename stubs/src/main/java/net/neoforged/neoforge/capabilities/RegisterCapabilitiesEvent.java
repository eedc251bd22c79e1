// Stand-in for NeoForge (not served): posted on the mod bus once the registries are filled, so mods
// attach capability providers to their blocks, block entities, entities and items.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {

    /**
     * An empty block list silently registers nothing here, where NeoForge throws
     * IllegalArgumentException.
     */
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block b : blocks) capability.add(b, provider);
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        capability.byBlockEntity.computeIfAbsent(type, k -> new ArrayList<>())
                .add((be, ctx) -> ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) be, ctx));
    }

    /**
     * An empty item list silently registers nothing here, where NeoForge throws
     * IllegalArgumentException.
     */
    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        for (ItemLike i : items) capability.providers.computeIfAbsent(i.asItem(), k -> new ArrayList<>()).add(provider);
    }

}
