// Stand-in for Minecraft (not served): a biome and its precipitation (the program's mixin reroutes both).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {

    private final Precipitation precipitation;
    private final float temperature;

    public Biome(Precipitation precipitation, float temperature) {
        this.precipitation = precipitation;
        this.temperature = temperature;
    }

    public boolean hasPrecipitation() { return precipitation != Precipitation.NONE; }
    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation()) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }
    /**
     * This ignores the position, unlike Minecraft, which lowers the temperature with height, so
     * mountaintops snow.
     */
    public boolean coldEnoughToSnow(BlockPos pos) { return temperature < 0.15f; }

    public enum Precipitation implements net.minecraft.util.StringRepresentable {
        NONE, RAIN, SNOW;

        @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
