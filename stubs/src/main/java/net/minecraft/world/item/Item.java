// Stand-in for Minecraft (not served): a kind of item, with its properties and its behaviour when used.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

import java.util.List;

public class Item implements ItemLike {

    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final Holder.Reference<Item> builtInRegistryHolder = BuiltInRegistries.ITEM.createIntrusiveHolder(this);
    private final DataComponentMap components;
    private final FoodProperties food;
    private final Rarity rarity;
    private final Item craftingRemainingItem;
    private final boolean fireResistant;
    private String descriptionId;

    public Item(Properties p) {
        this.components = p.components.build();
        this.food = p.food;
        this.rarity = p.rarity;
        this.craftingRemainingItem = p.craftingRemainingItem;
        this.fireResistant = p.fireResistant;
    }

    @Override public Item asItem() { return this; }
    public Holder.Reference<Item> builtInRegistryHolder() { return builtInRegistryHolder; }
    /** The components every stack of this item starts with. */
    public DataComponentMap components() { return components; }

    public String getDescriptionId() {
        if (descriptionId != null) return descriptionId;
        var id = BuiltInRegistries.ITEM.getKey(this);
        if (id == null || !builtInRegistryHolder.isBound()) return "item.unregistered";
        return descriptionId = "item." + id.toString().replace(':', '.');
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public int getMaxStackSize(ItemStack stack) { return stack.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public int getMaxDamage(ItemStack stack) { return stack.getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public int getDamage(ItemStack stack) { return Math.max(0, Math.min(stack.getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage(stack))); }
    public void setDamage(ItemStack stack, int d) { stack.set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage(stack)))); }
    /**
     * Returns the food given to Properties, while NeoForge reads the stack's food component, so a
     * food set on one stack is ignored here.
     */
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return food; }
    public Rarity getRarity() { return rarity; }
    public Item getCraftingRemainingItem() { return craftingRemainingItem; }
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem); }
    /**
     * Always false, while Minecraft shows the glint on enchanted stacks.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    /**
     * The tool component is ignored: speed is always 1 and isCorrectToolForDrops is always false,
     * unlike Minecraft, which reads the tool component for both.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1f; }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    /**
     * Wears nothing, while Minecraft damages a stack that has a tool component here.
     */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return true; }
    /** NeoForge: whether the stack can do a tool action (an axe strips logs...). */
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return false; }

    // ---- behaviour (overridden by the kinds of items) ----
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes, while Minecraft starts eating a food item here, so use never leads to
        // finishUsingItem in this stub.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
    /** The end of a use: a food is eaten. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties f = getFoodProperties(stack, entity);
        return f != null ? entity.eat(level, stack, f) : stack;
    }
    public UseAnim getUseAnimation(ItemStack stack) { return food != null ? UseAnim.EAT : UseAnim.NONE; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return food != null ? (int) (food.eatSeconds() * 20) : 0; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { }
    public InteractionResult useOn(net.minecraft.world.item.context.UseOnContext ctx) { return InteractionResult.PASS; }
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) { }
    /** NeoForge: called each tick of the item lying in the world; true skips the vanilla update. */
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

    /**
     * Gives the full namespaced id, or null when unregistered, while Minecraft gives only the id's
     * path.
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        static TooltipContext of(HolderLookup.Provider p) { return () -> p; }
    }

    public static class Properties {
        final DataComponentMap.Builder components = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
        FoodProperties food;
        Rarity rarity = Rarity.COMMON;
        Item craftingRemainingItem;
        boolean fireResistant;

        public Properties stacksTo(int n) { return component(DataComponents.MAX_STACK_SIZE, n); }
        public Properties durability(int d) { return component(DataComponents.MAX_DAMAGE, d).component(DataComponents.MAX_STACK_SIZE, 1).component(DataComponents.DAMAGE, 0); }
        public <T> Properties component(DataComponentType<T> type, T value) { components.set(type, value); return this; }
        public Properties food(FoodProperties f) { food = f; return this; }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
    }
}
