/*
 * Rewrites the boolean argument of Etats.charger(Path, boolean) at method entry, so the body
 * always sees true whatever the caller passed. With require = 1, failing to apply this injection
 * is an error.
 */
package fr.beltavan.territoires.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Etats.charger est toujours appele avec l'argument carteL3 force a true.
 */
@Mixin(targets = "fr.beltavan.territoires.etats.Etats", remap = false)
public abstract class EtatsL3Mixin {

    @ModifyVariable(method = "charger(Ljava/nio/file/Path;Z)Lfr/beltavan/territoires/etats/Etats;",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
    private static boolean paxterritoires$toujoursL3(boolean carteL3) {
        return true;
    }
}
