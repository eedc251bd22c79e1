// Stand-in for Minecraft (not served): a player, server or client side: profile, inventory, menus, abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import java.util.OptionalInt;
import java.util.function.Consumer;

public abstract class Player extends LivingEntity {

    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return profile; }

    @Override public Component getName() { return Component.literal(profile.getName()); }
    @Override public String getScoreboardName() { return profile.getName(); }

    /** Chat (false) or action bar (true). */
    public void displayClientMessage(Component c, boolean actionBar) { }

    /**
     * Fixed false here; in Minecraft each kind of player decides by its game mode.
     */
    public boolean isCreative() { return false; }
    public boolean isSpectator() { return false; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    /**
     * Fixed false here; Minecraft asks whether the player has slept long enough.
     */
    public boolean isSleepingLongEnough() { return false; }
    /** NeoForge: the name shown (chat...), asked once of the mods (PlayerEvent.NameFormat), kept until refreshed. */
    private Component displayname;
    @Override public Component getDisplayName() {
        if (displayname == null) refreshDisplayName();
        return displayname;
    }
    /** NeoForge: recomputes the display name (after a name format change). */
    public void refreshDisplayName() {
        displayname = net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat(this, getName())).getDisplayname();
    }

    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(Stat<?> stat, int amount) { }
    public void causeFoodExhaustion(float e) { if (!abilities.invulnerable) foodData.addExhaustion(e); }
    /** Eats the food: its nutrition and saturation go to the hunger bar. */
    @Override public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties props) {
        foodData.eat(props.nutrition(), props.saturation());
        return super.eat(level, food, props);
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Gives the stack; what does not fit is dropped. */
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack from the player's eyes; null when there is nothing to throw. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // No throwing motion here and dropAround is ignored; Minecraft flings the item forward or,
        // with dropAround, in a random direction.
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        if (includeThrowerName) e.setThrower(this);
        level().addFreshEntity(e);
        return e;
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    /** NeoForge: opens a menu whose client side is built from extra data written to a buffer. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    /** Then, alive and not a spectator, it touches the entities within its reach (an item lying there is picked up). */
    @Override public void tick() {
        super.tick();
        if (getHealth() > 0f && !isSpectator())
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), x -> !x.isRemoved())) e.playerTouch(this);
    }

    /** Right-clicks the entity as a whole: the interact event (which may cancel it), then the entity's interact. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        return e.isCanceled() ? e.getCancellationResult() : target.interact(this, hand);
    }

}
