// Stand-in for Minecraft (not served): ice.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike Minecraft's, this stub never melts.
 */
public class IceBlock extends Block {

    public IceBlock(BlockBehaviour.Properties p) { super(p); }
}
