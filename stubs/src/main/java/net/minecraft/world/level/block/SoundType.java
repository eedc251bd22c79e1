// Stand-in for Minecraft (not served): the sounds of a block (plain: volume and pitch).
package net.minecraft.world.level.block;

public class SoundType {

    public static final SoundType STONE = new SoundType(1f, 1f), METAL = new SoundType(1f, 1.5f), WOOL = new SoundType(1f, 1f),
            LANTERN = new SoundType(1f, 1f);

    public final float volume, pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }
}
