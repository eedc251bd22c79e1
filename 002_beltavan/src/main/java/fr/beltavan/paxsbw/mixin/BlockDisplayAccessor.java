/*
 * Mixin accessor: casting a block display entity to this interface lets outside code change which
 * block it shows.
 */
package fr.beltavan.paxsbw.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes Display.BlockDisplay.setBlockState. */
@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccessor {
    /**
     * The annotation names the target because the method name carries a prefix.
     */
    @Invoker("setBlockState")
    void paxsbw$setBlockState(BlockState state);
}
