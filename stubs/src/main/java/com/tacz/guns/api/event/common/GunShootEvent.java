// Stand-in for TaCZ (not served): a gun is fired; cancelling it stops the shot.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class GunShootEvent extends Event implements ICancellableEvent {
    private final LivingEntity shooter;
    private final ItemStack gunItemStack;

    public GunShootEvent(LivingEntity shooter, ItemStack gunItemStack) {
        this.shooter = shooter;
        this.gunItemStack = gunItemStack;
    }

    public LivingEntity getShooter() { return shooter; }
    public ItemStack getGunItemStack() { return gunItemStack; }
}
