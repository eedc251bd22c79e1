package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import fr.beltavan.territoires.nation.Machine;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Entrepôt national : machine de stockage dont le modèle montre le remplissage (FILL). */
public class DepotBlock extends MachineBlock {

    /** Remplissage affiché : 0 = vide, 4 = plein. */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);

    public DepotBlock(BlockBehaviour.Properties props) {
        super(Machine.Type.DEPOT, props);
        // FILL only exists because createBlockStateDefinition below adds it next to FACING.
        registerDefaultState(defaultBlockState().setValue(FILL, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(DepotBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, FILL);
    }

    /** Niveau de FILL pour {@code used} cases occupées sur {@code size} : 0 vide, 4 plein, 1 à 3 entre les deux. */
    public static int level(int used, int size) {
        // An empty depot or a size of zero or less gives 0, which also avoids dividing by zero.
        if (used <= 0 || size <= 0) return 0;
        // For example, with size 9: used 1 gives 1, 5 gives 2, 8 gives 3, and 9 or more gives 4.
        return used >= size ? 4 : 1 + used * 3 / size;
    }
}
