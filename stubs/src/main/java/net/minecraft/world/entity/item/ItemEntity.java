// Stand-in for Minecraft (not served): an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

import java.util.UUID;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay, age;
    private UUID thrower, target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(level, x, y, z, stack, 0, 0, 0); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack s) { item = s; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int t) { pickupDelay = t; }
    public void setThrower(Entity e) { thrower = e == null ? null : e.getUUID(); }

    @Override public Component getName() { return hasCustomName() ? getCustomName() : item.getHoverName(); }

    @Override public void tick() {
        super.tick();
        if (!item.isEmpty() && item.getItem().onEntityItemUpdate(item, this)) return;
        // Unlike the game, a delay of 32767 also counts down here instead of meaning never.
        if (pickupDelay > 0) pickupDelay--;
        // No NeoForge ItemExpireEvent can extend the lifespan here.
        if (++age >= lifespan) discard();
    }

    /** A player touches it: NeoForge's pickup event (which may forbid or force it), then the stack goes into his inventory,
     *  as much as fits; emptied, it is gone. */
    @Override public void playerTouch(Player player) {
        if (level().isClientSide()) return;
        TriState can = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (can == TriState.FALSE) return;
        // No Post pickup event or stat follows here, unlike NeoForge.
        if ((can == TriState.TRUE || pickupDelay == 0 && (target == null || target.equals(player.getUUID()))) && player.getInventory().add(item) && item.isEmpty()) discard();
    }

    /**
     * Item and Owner are not saved here, unlike the game.
     */
    @Override protected void addAdditionalSaveData(CompoundTag t) {
        t.putShort("Age", (short) age);
        t.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) t.putUUID("Thrower", thrower);
    }

    @Override protected void readAdditionalSaveData(CompoundTag t) {
        age = t.getShort("Age");
        pickupDelay = t.getShort("PickupDelay");
        if (t.hasUUID("Thrower")) thrower = t.getUUID("Thrower");
    }
}
