package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.revendication.PaxRevendications;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Cout de revendication : la taille d'Etat lue par NationData.claimCost est
 * mise a l'echelle du territoire L3.
 */
@Mixin(targets = "fr.beltavan.territoires.nation.NationData", remap = false)
public abstract class ClaimCoutL3Mixin {

    /** En L3, le nombre de chunks de l'Etat est multiplie par PaxRevendications.facteurTaille (arrondi). */
    @Redirect(method = "claimCost(Lfr/beltavan/territoires/nation/Nation;Lfr/beltavan/territoires/etats/Etat;)D",
            at = @At(value = "INVOKE", target = "Lfr/beltavan/territoires/etats/Etat;nbChunks()I"),
            require = 1)
    private static int paxterritoires$tailleL3(Etat e) {
        // Only the value claimCost sees is scaled; the Etat keeps its own count.
        int n = e.nbChunks();
        // Example: 40 chunks with a factor of 1.5 cost as 60, and 3 chunks give 4.5, which
        // Math.round makes 5. Outside L3 the raw count passes through.
        return Etats.estL3() ? (int) Math.round(n * PaxRevendications.facteurTaille) : n;
    }
}
