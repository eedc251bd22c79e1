// Stand-in for Superb Warfare (not served): the container's item: its block entity data names the vehicle it holds.
package com.atsuishio.superbwarfare.item;

import com.atsuishio.superbwarfare.init.SbwContent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

public class ContainerBlockItem extends BlockItem {
    public ContainerBlockItem(Block block, Properties properties) { super(block, properties); }

    /** A container that will make a new vehicle of that type: {id: "superbwarfare:container", EntityType: type}. */
    public static ItemStack createInstance(String entityType) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "superbwarfare:container");
        tag.putString("EntityType", entityType);
        ItemStack stack = new ItemStack(SbwContent.CONTAINER_ITEM);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        return stack;
    }

    /** A container holding that entity, as it saved itself. */
    public static ItemStack createInstance(Entity entity) {
        ItemStack stack = createInstance(EntityType.getKey(entity.getType()).toString());
        CustomData.update(DataComponents.BLOCK_ENTITY_DATA, stack, t -> t.put("Entity", entity.saveWithoutId(new CompoundTag())));
        return stack;
    }
}
