// Stand-in for NeoForge (not served): the fluid handler of a filled bucket: it gives its 1000 mB whole, then is an empty bucket.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidBucketWrapper implements IFluidHandlerItem {
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) { this.container = container; }

    @Override public ItemStack getContainer() { return container; }

    public FluidStack getFluid() {
        return container.getItem() instanceof BucketItem b ? new FluidStack(b.content, 1000) : FluidStack.EMPTY;
    }

    /**
     * This always gives 0, so an empty bucket never takes fluid, whereas NeoForge fills an empty
     * bucket with a whole 1000 mB.
     */
    @Override public int fill(FluidStack resource, FluidAction action) { return 0; }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return FluidStack.isSameFluid(resource, getFluid()) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack fluid = getFluid();
        // Unlike NeoForge, this does not check that the stack holds one bucket.
        if (maxDrain < 1000 || fluid.isEmpty()) return FluidStack.EMPTY;
        if (action.execute()) container = new ItemStack(Items.BUCKET);
        return fluid;
    }
}
