// Stand-in for Minecraft (not served): the fluid in a block (a full source, or none).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class FluidState {

    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    /**
     * Unlike Minecraft, every non-empty fluid here is a source.
     */
    public boolean isSource() { return !isEmpty(); }
    public boolean is(Fluid f) { return type == f; }
    /** In the tag; a vanilla fluid tag that was not loaded (minecraft:water...) holds the fluid of its name. */
    public boolean is(TagKey<Fluid> tag) {
        var r = BuiltInRegistries.FLUID;
        return r.wrapAsHolder(type).is(tag) || r.getTag(tag).isEmpty() && tag.location().equals(r.getKey(type));
    }
    public boolean isSourceOfType(Fluid f) { return type == f && isSource(); }
    public int getAmount() { return isEmpty() ? 0 : 8; }
}
