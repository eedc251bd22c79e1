// Stand-in for Minecraft (not served): a sound, by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id); }

    public ResourceLocation getLocation() { return location; }

    @Override public String toString() { return "Sound[" + location + "]"; }
}
