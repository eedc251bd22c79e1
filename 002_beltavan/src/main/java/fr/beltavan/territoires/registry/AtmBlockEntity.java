package fr.beltavan.territoires.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Distributeur posé : sans état propre, il porte l'écran animé du bloc (rendu client). */
public class AtmBlockEntity extends BlockEntity {

    public AtmBlockEntity(BlockPos pos, BlockState state) {
        // GARAGE-style lookup: ATM_BE must already be registered when a distributor's block entity
        // is created.
        super(ModRegistry.ATM_BE.get(), pos, state);
    }
}
