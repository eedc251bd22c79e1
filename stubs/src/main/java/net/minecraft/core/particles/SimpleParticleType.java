// Stand-in for Minecraft (not served): a particle without options, its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {

    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType getType() { return this; }
}
