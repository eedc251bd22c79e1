// Stand-in for Minecraft (not served): a particle to show, with its options.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
