// Stand-in for Superb Warfare (not served): a vehicle, with its energy, guns, cargo, health and last attacker/driver.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public abstract class VehicleEntity extends Entity {
    public static final int CONTAINER_SIZE = 27;

    private final DefaultVehicleData data = new DefaultVehicleData();
    private final Map<String, GunData> gunDataMap = new LinkedHashMap<>();
    private final ItemStackHandler inventory = new ItemStackHandler(CONTAINER_SIZE);
    private final List<ItemStack> retrieveItems = new ArrayList<>();
    private int energy;
    private float health = 100;
    private boolean wreck;
    /** UUIDs as strings ("" for none), as SBW keeps them. */
    private String lastAttackerUUID = "", lastDriverUUID = "";

    protected VehicleEntity(EntityType<?> type, Level level) { super(type, level); }

    public DefaultVehicleData computed() { return data; }

    public int getEnergy() { return energy; }
    public int getMaxEnergy() { return data.getMaxEnergy(); }
    public void setEnergy(int e) { energy = Math.max(0, Math.min(e, getMaxEnergy())); }
    public void consumeEnergy(int amount) { setEnergy(energy - amount); }

    public Map<String, GunData> getGunDataMap() { return gunDataMap; }

    /** The cargo, slot by slot (a copy of the list: {@link #setItem} changes a slot). */
    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inventory.getSlots(); i++) items.add(inventory.getStackInSlot(i));
        return items;
    }

    public void setItem(int slot, ItemStack stack) { inventory.setStackInSlot(slot, stack); }
    public boolean hasContainer() { return true; }
    public IItemHandler getInventory() { return inventory; }
    /** What the vehicle gives back when packed up. */
    public List<ItemStack> getRetrieveItems() { return retrieveItems; }

    public void setServerYaw(float yaw) { setYRot(yaw); }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = h; }
    public boolean isWreck() { return wreck; }
    public String getLastAttackerUUID() { return lastAttackerUUID; }
    public String getLastDriverUUID() { return lastDriverUUID; }

    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || wreck || amount <= 0) return false;
        if (source.getEntity() != null) lastAttackerUUID = source.getEntity().getStringUUID();
        if (getControllingPassenger() != null) lastDriverUUID = getControllingPassenger().getStringUUID();
        health -= amount;
        if (health <= 0) destroy();
        return true;
    }

    /** Destroyed: the vehicle becomes a wreck. */
    public void destroy() {
        health = 0;
        wreck = true;
    }
}
