package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.client.RecipeLocks;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sur l'écran d'assemblage : retire de la grille les recettes verrouillées, et affiche la
 * pancarte et le prix (RecipeLocks). @Pseudo + require=0 pour tolérer l'absence ou une refonte
 * de Superb Warfare.
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.screens.VehicleAssemblingScreen",
        remap = false)
public abstract class SbwScreenMixin {

    /**
     * At TAIL, initRecipes has already filled the grid, so locked recipes are removed from the
     * finished list.
     */
    @Inject(method = "initRecipes", at = @At("TAIL"), require = 0)
    private void paxterritoires$hideLocked(CallbackInfo ci) {
        RecipeLocks.filter(this);
    }

    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("TAIL"), require = 0)
    private void paxterritoires$notice(GuiGraphics graphics, int mouseX, int mouseY,
                                       float partialTick, CallbackInfo ci) {
        // Drawn at TAIL, so the notice and price go on top of everything the screen drew. The
        // price is drawn last, over the notice.
        RecipeLocks.renderNotice(this, graphics);
        RecipeLocks.renderPrice(this, graphics);
    }
}
