package fr.beltavan.territoires.mixin;

import com.mojang.authlib.GameProfile;

import fr.beltavan.territoires.identity.NomsRp;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Le corps laisse par un joueur tue porte son nom RP s'il en a un, sinon le
 * nom du profil. require=0 : jamais de crash si la cible change.
 */
@Mixin(targets = "fr.beltavan.territoires.event.Corpses", remap = false)
public abstract class CorpsNomRpMixin {

    /**
     * This replaces every GameProfile.getName call inside onDrops, not only the one that names the
     * corpse.
     */
    @Redirect(method = "onDrops", at = @At(value = "INVOKE",
            target = "Lcom/mojang/authlib/GameProfile;getName()Ljava/lang/String;"), require = 0)
    private static String paxterritoires$nomRp(GameProfile profil, LivingDropsEvent e) {
        // Non-player entities, and players whose RP name is null, fall back to the profile name.
        if (e.getEntity() instanceof ServerPlayer sp) {
            String n = NomsRp.nomRp(sp);
            if (n != null) {
                return n;
            }
        }
        return profil.getName();
    }
}
