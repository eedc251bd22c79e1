/*
 * Hooks the start of the assembling menu's vehicle assembly and first offers the request to
 * AssemblyService, along with the menu, its level access and its vehicle-menu flag. If the service
 * reports it handled the request, the menu's own assembly is cancelled. Otherwise it runs
 * unchanged.
 */
package fr.beltavan.paxsbw.mixin;

import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;

import fr.beltavan.paxsbw.assembly.AssemblyService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VehicleAssemblingMenu.class, remap = false)
public abstract class VehicleAssemblingMenuMixin {

    /**
     * Shadowed so the hook can pass the menu's private state to the service.
     */
    @Shadow @Final private ContainerLevelAccess access;

    @Shadow @Final private boolean isVehicleMenu;

    // Intercept assembly so the vehicle can start as a build site instead of spawning.
    @Inject(method = "assembleVehicle", at = @At("HEAD"), cancellable = true)
    private void paxsbw$startBuildSite(ResourceLocation id, ServerPlayer player, CallbackInfo ci) {
        // Cast through Object because at compile time the mixin class is not a subtype of the
        // menu.
        var self = (VehicleAssemblingMenu) (Object) this;
        if (AssemblyService.handleAssemble(self, access, isVehicleMenu, id, player)) {
            ci.cancel(); // handled by the service — the original assembly is skipped
        }
    }
}
