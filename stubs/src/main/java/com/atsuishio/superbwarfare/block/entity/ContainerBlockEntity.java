// Stand-in for Superb Warfare (not served): the placed container: the type of the vehicle it holds, and its data if it was packed up.
package com.atsuishio.superbwarfare.block.entity;

import com.atsuishio.superbwarfare.init.SbwContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContainerBlockEntity extends BlockEntity {
    public String entityType = "";
    public CompoundTag entityTag;

    public ContainerBlockEntity(BlockPos pos, BlockState state) { super(SbwContent.CONTAINER_BLOCK_ENTITY, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        entityType = tag.getString("EntityType");
        entityTag = tag.contains("Entity") ? tag.getCompound("Entity") : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("EntityType", entityType);
        if (entityTag != null) tag.put("Entity", entityTag);
    }
}
