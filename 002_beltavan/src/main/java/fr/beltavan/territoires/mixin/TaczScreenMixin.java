package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.client.RecipeLocks;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Établi d'armes TaCZ : masquage des armes verrouillées à l'affichage ;
 *  le refus côté serveur reste dans TaczCraftMixin. */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.gui.GunSmithTableScreen", remap = false)
public abstract class TaczScreenMixin {
  /**
   * TAIL runs after classifyRecipes has built its lists, so the filter acts on the finished
   * result. This only hides recipes; the server still refuses through doCraft.
   */
  @Inject(method = "classifyRecipes", at = @At("TAIL"), require = 0)
  private void paxterritoires$hideLocked(CallbackInfo ci) {
    RecipeLocks.filter(this);
  }

  /** Post-render : l'avis est dessiné par-dessus l'écran déjà rendu. */
  @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
      at = @At("TAIL"), require = 0)
  private void paxterritoires$notice(GuiGraphics g, int mx, int my, float pt,
      CallbackInfo ci) {
    RecipeLocks.renderNotice(this, g);
  }
}
