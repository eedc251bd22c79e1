// Stand-in for Minecraft (not served): the vanilla particles, registered as minecraft:<name>.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType SMOKE = register("smoke", false);
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", false);
    public static final SimpleParticleType EXPLOSION = register("explosion", true);
    public static final SimpleParticleType END_ROD = register("end_rod", false);
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", false);

    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(overrideLimiter));
    }
}
