// Stand-in for Minecraft (not served): a block of fluid (water, lava).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;

/**
 * Unlike Minecraft's, this stub has no LEVEL property.
 */
public class LiquidBlock extends Block {

    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties p) {
        super(p);
        this.fluid = fluid;
    }

    public Fluid fluid() { return fluid; }
}
