// Stand-in for Minecraft (not served): a world, server or client side.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    protected long gameTime, dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
}
