/*
 * Post-processes the weather that Climat.brut computes for a point. At return, a BROUILLARD result
 * becomes NUAGEUX while NeigeChunks.brouillard is false, and every other result passes through
 * unchanged.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.meteo.Climat;
import fr.beltavan.territoires.meteo.NeigeChunks;
import fr.beltavan.territoires.meteo.Temps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brouillard coupe (NeigeChunks.brouillard a false) : un temps BROUILLARD
 * calcule par le climat devient NUAGEUX.
 */
@Mixin(value = Climat.class, remap = false)
public abstract class ClimatBrouillardMixin {

    @Inject(method = "brut", at = @At("RETURN"), cancellable = true, require = 0)
    private void paxterritoires$sansBrouillard(double sx, double sz, double clim, double pluie, double temp,
            CallbackInfoReturnable<Temps> cir) {
        // Hooking at RETURN leaves the climate computation intact and replaces only its final
        // value. For example, BROUILLARD with the flag false yields NUAGEUX, and with the flag
        // true it stays BROUILLARD.
        if (cir.getReturnValue() == Temps.BROUILLARD && !NeigeChunks.brouillard) {
            cir.setReturnValue(Temps.NUAGEUX);
        }
    }
}
