/*
 * Stores the UUID of the nation a placed terminal belongs to and saves it with the block. The
 * "nation" key is written only when the field is set, and a load without that key resets the field
 * to null.
 */
package fr.beltavan.territoires.garage;

import fr.beltavan.territoires.registry.ModRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Borne de garage posée : la nation à laquelle elle appartient (null = réservée aux opérateurs). */
public class GarageTerminalBlockEntity extends BlockEntity {

    /**
     * Public and written by other code; there is no setter or dirty marking here.
     */
    public UUID nation;

    public GarageTerminalBlockEntity(BlockPos pos, BlockState state) {
        // The GARAGE_BE type must be registered before any terminal entity is created, since get()
        // resolves it here.
        super(ModRegistry.GARAGE_BE.get(), pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // A null nation writes no key at all.
        if (nation != null) tag.putUUID("nation", nation);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // A missing key resets the field to null instead of keeping an earlier value.
        nation = tag.hasUUID("nation") ? tag.getUUID("nation") : null;
    }
}
