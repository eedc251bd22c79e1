/*
 * Injects at the head of both Biome precipitation queries and, when ClientWeather supplies a
 * value, returns that value instead of the biome's own answer. Each hook reads ClientWeather on
 * every call.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.client.ClientWeather;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirige les lectures de precipitation du biome (Biome.hasPrecipitation et
 * getPrecipitationAt) vers le temps recu par le client, quand il en fournit un.
 */
@Mixin(Biome.class)
public abstract class BiomeWeatherMixin {

    @Inject(method = "hasPrecipitation", at = @At("HEAD"), cancellable = true)
    private void paxterritoires$hasPrecipitation(CallbackInfoReturnable<Boolean> cir) {
        Boolean p = ClientWeather.hasPrecipitation();
        // A null from ClientWeather means no received weather, so the callback is left alone and
        // Biome computes its usual result.
        if (p != null) {
            cir.setReturnValue(p);
        }
    }

    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void paxterritoires$precipitationAt(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        // The BlockPos argument is not used: while a value is set, every position gets the same
        // precipitation type.
        Biome.Precipitation p = ClientWeather.precipitation();
        if (p != null) {
            cir.setReturnValue(p);
        }
    }
}
