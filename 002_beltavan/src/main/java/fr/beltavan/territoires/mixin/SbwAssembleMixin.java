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

/** Mixin into SBW's vehicle assembly (optional, unloaded mod = inert).
 *  At HEAD the assembly is cancelled when the recipe is locked by research or the price check
 *  refuses it; the charge is taken just before the vehicle is spawned and the pending state is
 *  cleared on return. */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu", remap = false,
        priority = 900)
public abstract class SbwAssembleMixin {

    /**
     * The research gate is checked first. If it denies, the || skips beforeAssemble. Cancelling at
     * HEAD stops the whole assembly.
     */
    @Inject(method = "assembleVehicle", at = @At("HEAD"), cancellable = true, require = 0)
    private void paxterritoires$gate(ResourceLocation id, ServerPlayer player, CallbackInfo ci) {
        if (ResearchGates.denyRecipe(player, id) || VehiclePrices.beforeAssemble(player, id)) {
            ci.cancel();
        }
    }

    /**
     * The charge is taken just before addFreshEntity, so it applies only when assembly reaches the
     * spawn call.
     */
    @Inject(method = "assembleVehicle", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"), require = 0)
    private void paxterritoires$pay(ResourceLocation id, ServerPlayer player, CallbackInfo ci) {
        VehiclePrices.afterAssemble(player);
    }

    /**
     * VehiclePrices.cancel clears the player's pending state on every normal return, including
     * after payment.
     */
    @Inject(method = "assembleVehicle", at = @At("RETURN"), require = 0)
    private void paxterritoires$clear(ResourceLocation id, ServerPlayer player, CallbackInfo ci) {
        VehiclePrices.cancel(player);
    }
}
