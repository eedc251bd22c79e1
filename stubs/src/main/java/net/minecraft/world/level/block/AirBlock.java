// Stand-in for Minecraft (not served): air.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AirBlock extends Block {
    public AirBlock(BlockBehaviour.Properties p) { super(p); }
}
