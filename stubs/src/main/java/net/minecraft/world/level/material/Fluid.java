// Stand-in for Minecraft (not served): a kind of fluid.
package net.minecraft.world.level.material;

public class Fluid {

    private final String name;
    private final FluidState state = new FluidState(this);

    protected Fluid(String name) { this.name = name; }

    String name() { return name; }
    public FluidState defaultFluidState() { return state; }

    @Override public String toString() { return "Fluid{" + name + "}"; }
}
