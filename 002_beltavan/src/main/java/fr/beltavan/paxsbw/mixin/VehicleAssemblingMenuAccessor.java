/*
 * Mixin accessor that reads the assembling menu's private level access, which PaxNetwork uses to
 * find the table position.
 */
package fr.beltavan.paxsbw.mixin;

import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;

import net.minecraft.world.inventory.ContainerLevelAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * remap = false because the target belongs to another mod, not to Minecraft.
 */
@Mixin(value = VehicleAssemblingMenu.class, remap = false)
public interface VehicleAssemblingMenuAccessor {
    // The level access this menu was opened with.
    @Accessor("access")
    ContainerLevelAccess paxsbw$getAccess();
}
