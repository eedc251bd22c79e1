/*
 * A storage machine of the CONTENEUR type that reuses MachineBlock but creates no block entity,
 * since it has no screen.
 */
package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import fr.beltavan.territoires.nation.Machine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Conteneur : machine de stockage sans écran (donc sans BlockEntity), reliée à un Entrepôt. */
public class ConteneurBlock extends MachineBlock {

    public ConteneurBlock(BlockBehaviour.Properties props) {
        super(Machine.Type.CONTENEUR, props);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(ConteneurBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Returning null means the engine creates no block entity at this position.
        return null;
    }
}
