// Stand-in for Minecraft (not served): an enchanting table.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike Minecraft's, this stub has no block entity.
 */
public class EnchantingTableBlock extends Block {

    public EnchantingTableBlock(BlockBehaviour.Properties p) { super(p); }
}
