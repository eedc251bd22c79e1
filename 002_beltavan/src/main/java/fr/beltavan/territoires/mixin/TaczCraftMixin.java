package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.event.ResearchGates;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tentative de craft d'une arme verrouillée : refus en tête de doCraft.
 *  @Pseudo : sans effet si la cible est absente. */
@Pseudo
@Mixin(targets = "com.tacz.guns.inventory.GunSmithTableMenu", remap = false)
public abstract class TaczCraftMixin {
  /**
   * Cancelling at HEAD skips the whole craft. require = 0 lets loading continue if doCraft is
   * absent.
   */
  @Inject(method = "doCraft", at = @At("HEAD"), cancellable = true, require = 0)
  private void paxterritoires$gate(ResourceLocation recipeId, Player player,
      CallbackInfo ci) {
    if (ResearchGates.denyRecipe(player, recipeId)) ci.cancel();
  }
}
