/*
 * Mixin accessor applied to Display entities: casting one to this interface lets outside code set
 * its transformation, billboard mode, view range and transformation interpolation timing.
 */
package fr.beltavan.paxsbw.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes Display's server-side setters. */
@Mixin(Display.class)
public interface DisplayAccessor {
    @Invoker("setTransformation")
    void paxsbw$setTransformation(Transformation t);

    @Invoker("setBillboardConstraints")
    void paxsbw$setBillboardConstraints(Display.BillboardConstraints c);

    /**
     * Takes a tick count for how long a transformation change is interpolated.
     */
    @Invoker("setTransformationInterpolationDuration")
    void paxsbw$setInterpolationDuration(int ticks);

    @Invoker("setViewRange")
    void paxsbw$setViewRange(float r);

    /**
     * Takes a tick count to wait before that interpolation starts.
     */
    @Invoker("setTransformationInterpolationDelay")
    void paxsbw$setInterpolationDelay(int ticks);
}
