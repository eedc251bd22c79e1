// Stand-in for Superb Warfare (not served): a vehicle, with its energy, guns, cargo, health and last attacker/driver.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.atsuishio.superbwarfare.data.DataLoader;
import com.atsuishio.superbwarfare.data.StringToObject;
import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.DefaultGunData;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.init.SbwContent;
import com.atsuishio.superbwarfare.item.ContainerBlockItem;
import com.google.gson.JsonElement;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public abstract class VehicleEntity extends Entity {
    public static final int CONTAINER_SIZE = 27;

    private DefaultVehicleData data;
    private final Map<String, GunData> gunDataMap = new LinkedHashMap<>();
    private final SimpleContainer inventory = new SimpleContainer(CONTAINER_SIZE);
    private int energy;
    private float health;
    private boolean wreck;
    /** UUIDs as strings ("" for none), as SBW keeps them. */
    private String lastAttackerUUID = "", lastDriverUUID = "";

    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /** Its data, read from the file SBW loaded for its type (sbw/vehicles); its guns, each consuming its weapon's ammo. */
    public DefaultVehicleData computed() {
        if (data == null) {
            DataLoader.GeneralData<?> files = DataLoader.INSTANCE.getLOADED_DATA().get("sbw/vehicles");
            Object json = files == null ? null : files.getDataMap().get(EntityType.getKey(getType()).toString());
            data = json == null ? new DefaultVehicleData() : DataLoader.GSON.fromJson((JsonElement) json, DefaultVehicleData.class);
            data.getWeapons().forEach((name, ammo) -> {
                DefaultGunData gun = new DefaultGunData();
                gun.getAmmoConsumers().add(new StringToObject<>(ammo, new AmmoConsumer(ammo)));
                gunDataMap.put(name, new GunData(gun));
            });
        }
        return data;
    }

    public int getEnergy() { return energy; }
    public int getMaxEnergy() { return computed().getMaxEnergy(); }
    public void setEnergy(int e) { energy = Math.max(0, Math.min(e, getMaxEnergy())); }
    public void consumeEnergy(int amount) { setEnergy(energy - amount); }

    public Map<String, GunData> getGunDataMap() { computed(); return gunDataMap; }

    /** The cargo, slot by slot (a copy of the list: {@link #setItem} changes a slot). */
    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) items.add(inventory.getItem(i));
        return items;
    }

    public void setItem(int slot, ItemStack stack) { inventory.setItem(slot, stack); }
    public boolean hasContainer() { return true; }
    public IItemHandler getInventory() { return new InvWrapper(inventory); }
    /** What the vehicle gives back when packed up: its container, holding it. */
    public List<ItemStack> getRetrieveItems() { return List.of(ContainerBlockItem.createInstance(this)); }

    /** Right-clicked: sneaking with a crowbar packs it up, sneaking without one opens its hold; else the player gets in. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            if (stack.is(SbwContent.CROWBAR)) return onCrowbarInteract(stack, player, hand);
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, inventory), getName()));
            return InteractionResult.SUCCESS;
        }
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** Packed up: the player receives what it gives back, and it leaves the level. */
    public InteractionResult onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) {
        for (ItemStack s : getRetrieveItems()) player.getInventory().placeItemBackInInventory(s);
        discard();
        return InteractionResult.SUCCESS;
    }

    public void setServerYaw(float yaw) { setYRot(yaw); }

    public float getMaxHealth() { return computed().getMaxHealth(); }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = h; }
    public boolean isWreck() { return wreck; }
    public String getLastAttackerUUID() { return lastAttackerUUID; }
    public String getLastDriverUUID() { return lastDriverUUID; }

    /** Hurt: who hit it and who drove it are noted, then at 0 health it is destroyed. */
    @Override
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
