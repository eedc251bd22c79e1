// Stand-in for Minecraft (not served): a change to an attribute, by id.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }

    public boolean is(ResourceLocation other) { return id.equals(other); }
}
