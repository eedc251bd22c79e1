// Stand-in for NeoForge (not served): a tank holding one fluid up to a capacity, saved to NBT.
package net.neoforged.neoforge.fluids.capability.templates;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import java.util.function.Predicate;

public class FluidTank implements IFluidHandler {
    protected final Predicate<FluidStack> validator;
    protected FluidStack fluid = FluidStack.EMPTY;
    protected int capacity;

    public FluidTank(int capacity, Predicate<FluidStack> validator) {
        this.capacity = capacity;
        this.validator = validator;
    }

    public FluidTank setCapacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public int getCapacity() { return capacity; }
    public FluidStack getFluid() { return fluid; }
    public int getFluidAmount() { return fluid.getAmount(); }
    public boolean isFluidValid(FluidStack stack) { return validator.test(stack); }

    public FluidTank readFromNBT(HolderLookup.Provider registries, CompoundTag nbt) {
        fluid = FluidStack.parseOptional(registries, nbt.getCompound("Fluid"));
        return this;
    }

    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag nbt) {
        if (!fluid.isEmpty()) nbt.put("Fluid", fluid.save(registries));
        return nbt;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(resource)) return 0;
        // Fluids match by type alone here, whereas NeoForge's tank also requires equal data
        // components, which this stub's stacks do not have.
        if (!fluid.isEmpty() && !FluidStack.isSameFluid(fluid, resource)) return 0;
        int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
        if (filled > 0 && action.execute()) {
            fluid = fluid.isEmpty() ? resource.copyWithAmount(filled) : fluid.copyWithAmount(fluid.getAmount() + filled);
            onContentsChanged();
        }
        return Math.max(filled, 0);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluid(resource, fluid)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(maxDrain, fluid.getAmount());
        if (drained <= 0) return FluidStack.EMPTY;
        FluidStack out = fluid.copyWithAmount(drained);
        if (action.execute()) {
            fluid = drained == fluid.getAmount() ? FluidStack.EMPTY : fluid.copyWithAmount(fluid.getAmount() - drained);
            onContentsChanged();
        }
        return out;
    }

    protected void onContentsChanged() { }
}
