package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.commerce.VehiclePrices;
import fr.beltavan.territoires.event.ResearchGates;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Assemblage de véhicules SBW : contrôle de recherche et de prix, puis
 *  paiement juste avant l'ajout du véhicule au monde. @Pseudo : sans
 *  effet si la cible est absente. */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu", remap = false)
public abstract class SbwAssembleMixin {

  /** Avant toute création : refus recherche puis refus prix. */
  @Inject(method = "assembleVehicle", at = @At("HEAD"),
      cancellable = true, require = 0)
  private void paxterritoires$gate(ResourceLocation id, ServerPlayer player,
      CallbackInfo ci) {
    // Research is checked first. Price acceptance is asked only when research allows.
    if (ResearchGates.denyRecipe(player, id)
        || VehiclePrices.beforeAssemble(player, id)) {
      ci.cancel();
    }
  }

  /** Juste avant l'ajout au monde : le véhicule n'existe pas encore. */
  @Inject(method = "assembleVehicle", at = @At(value = "INVOKE",
      target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
      require = 0)
  private void paxterritoires$pay(ResourceLocation id, ServerPlayer player,
      CallbackInfo ci) {
    // Fires at each addFreshEntity call, so payment is taken before the vehicle enters the world.
    VehiclePrices.afterAssemble(player);
  }

  /** Fin de l'appel : ce qui reste en attente pour le joueur est annulé. */
  @Inject(method = "assembleVehicle", at = @At("RETURN"), require = 0)
  private void paxterritoires$clear(ResourceLocation id, ServerPlayer player,
      CallbackInfo ci) {
    // Cancels anything still pending, which covers returns that never reached addFreshEntity.
    VehiclePrices.cancel(player);
  }
}
