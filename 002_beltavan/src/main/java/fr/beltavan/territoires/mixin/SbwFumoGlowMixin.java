package fr.beltavan.territoires.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.event.Radars;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** FuMO 25 glow targeting: when RADAR_AIR_ONLY is enabled, the entities selected for the glow
 *  effect are restricted to aerial ones via {@link Radars#aerien}. WrapOperation keeps this
 *  compatible with other mixins on the same call. */
@Mixin(targets = "com.atsuishio.superbwarfare.block.entity.FuMO25BlockEntity", remap = false)
public abstract class SbwFumoGlowMixin {

    /**
     * Wraps only the range query inside setGlowEffect. WrapOperation keeps other wrappers of the
     * same call working.
     */
    @WrapOperation(method = "setGlowEffect",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/tools/SeekTool;getEntitiesWithinRange"
                            + "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/Level;D)Ljava/util/List;"),
            require = 0)
    private List<Entity> paxterritoires$airOnly(BlockPos pos, Level level, double range,
                                                Operation<List<Entity>> op) {
        // The original query always runs, even when the flag is off.
        List<Entity> all = op.call(pos, level, range);
        if (!Config.get(Config.RADAR_AIR_ONLY)) return all;
        // Built as a new list, so the list returned by the query is not modified.
        List<Entity> out = new ArrayList<>();
        for (Entity e : all) if (Radars.aerien(e)) out.add(e);
        return out;
    }
}
