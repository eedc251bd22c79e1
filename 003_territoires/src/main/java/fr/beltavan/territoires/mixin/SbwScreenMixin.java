/*
 * Hooks the SBW vehicle assembling screen at the end of initRecipes and at the end of render, and
 * passes the screen to RecipeLocks each time. require = 0 lets loading continue if either target
 * method is absent.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.client.RecipeLocks;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Écran d'assemblage SBW : masquage des recettes verrouillées à
 *  l'affichage. */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.screens.VehicleAssemblingScreen", remap = false)
public abstract class SbwScreenMixin {
  /**
   * Runs at TAIL, after initRecipes has built its recipe list, so the filter sees the finished
   * list.
   */
  @Inject(method = "initRecipes", at = @At("TAIL"), require = 0)
  private void paxterritoires$hideLocked(CallbackInfo ci) {
    RecipeLocks.filter(this);
  }

  /** Avis dessiné après le rendu de l'écran. */
  @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
      at = @At("TAIL"), require = 0)
  private void paxterritoires$notice(GuiGraphics g, int mx, int my, float pt,
      CallbackInfo ci) {
    // Drawn at the very end of render, so nothing else in the frame covers the notice.
    RecipeLocks.renderNotice(this, g);
  }
}
