// Stand-in for Minecraft (not served): blocks with their light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {

    /** Plain light: block light from the brightest emitting block within 15 blocks (minus the distance); sky light 15 under open sky. */
    int getBrightness(LightLayer layer, BlockPos pos);

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - skyDarken);
    }

    default boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= 15; }
}
