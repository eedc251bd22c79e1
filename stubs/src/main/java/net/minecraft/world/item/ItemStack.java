// Stand-in for Minecraft (not served): a stack of items: an item, a count and data components.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.common.ItemAbility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public final class ItemStack implements DataComponentHolder {

    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private final PatchedDataComponentMap components;

    private ItemStack(Void empty) {
        this.item = null;
        this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item.asItem(), count, new PatchedDataComponentMap(item.asItem().components())); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count, PatchedDataComponentMap.fromPatch(item.value().components(), patch));
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { count = n; }
    public void limitSize(int n) { if (!isEmpty() && count > n) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void consume(int n, LivingEntity entity) { if (!(entity instanceof Player p && p.hasInfiniteMaterials())) shrink(n); }

    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    public boolean is(Item i) { return getItem() == i; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public boolean is(Holder<Item> h) { return getItem() == h.value(); }
    public boolean is(Predicate<Holder<Item>> p) { return p.test(getItemHolder()); }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }

    // ---- data components ----
    @Override public DataComponentMap getComponents() { return isEmpty() ? DataComponentMap.EMPTY : components; }
    public DataComponentPatch getComponentsPatch() { return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch(); }
    public <T> T set(DataComponentType<? super T> type, T value) { return components.set(type, value); }
    public <T> T remove(DataComponentType<? extends T> type) { return components.remove(type); }
    public <T> T update(DataComponentType<T> type, T def, UnaryOperator<T> op) { return set(type, op.apply(getOrDefault(type, def))); }

    public int getMaxStackSize() { return getItem().getMaxStackSize(this); }
    /**
     * Any damageable stack counts as unstackable, while Minecraft lets undamaged ones stack.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    public int getMaxDamage() { return getItem().getMaxDamage(this); }
    /**
     * Ignores the unbreakable component, which in Minecraft makes a stack not damageable.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getDamageValue() { return getItem().getDamage(this); }
    public void setDamageValue(int d) { getItem().setDamage(this, d); }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike Minecraft, no enchantment reduces the damage, no break callback fires and it also
        // runs on the client side.
        if (!isDamageableItem() || entity instanceof Player p && p.hasInfiniteMaterials()) return;
        int d = getDamageValue() + amount;
        if (d >= getMaxDamage()) shrink(1);
        else setDamageValue(d);
    }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    /** The stack has broken a block (its item wears, charges...). */
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) { getItem().mineBlock(this, level, state, pos, player); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public int getUseDuration(LivingEntity e) { return getItem().getUseDuration(this, e); }
    public Rarity getRarity() { return getItem().getRarity(); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    /** NeoForge: what stays in the crafting grid after this stack is used. */
    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }
    public boolean canPerformAction(ItemAbility ability) { return !isEmpty() && getItem().canPerformAction(this, ability); }
    public <T> T getCapability(ItemCapability<T, Void> cap) { return cap.getCapability(this, null); }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Minecraft also italicises a custom name and adds a hover event showing the item; this
        // stub has neither.
        MutableComponent c = Component.empty().append("[").append(getHoverName()).append("]");
        return isEmpty() ? c : c.withStyle(getRarity().color());
    }


    public void inventoryTick(Level level, Entity e, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, e, slot, selected);
    }


    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- NBT: {id, count, components: {id: value}} ----
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag t = (CompoundTag) prefix;
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        // Minecraft writes through its item codec; here only the value types encode handles are
        // written, others are dropped without error, and a text component keeps only its plain
        // string.
        for (var e : getComponentsPatch().entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (id == null) continue;
            if (e.getValue().isEmpty()) { comps.put("!" + id, new CompoundTag()); continue; }
            Tag v = encode(registries, e.getValue().get());
            if (v != null) comps.put(id.toString(), v);
        }
        if (!comps.isEmpty()) t.put("components", comps);
        return t;
    }


    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        // Accepts any count, while Minecraft's codec only allows 1 to 99.
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(id), t.contains("count") ? t.getInt("count") : 1);
        CompoundTag comps = t.getCompound("components");
        for (String k : comps.getAllKeys()) {
            boolean removed = k.startsWith("!");
            ResourceLocation cid = ResourceLocation.tryParse(removed ? k.substring(1) : k);
            DataComponentType<?> type = cid == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(cid);
            if (type == null) continue;
            if (removed) s.remove(type);
            else setRaw(s, type, decode(registries, cid, comps.get(k)));
        }
        return Optional.of(s);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(ItemStack s, DataComponentType<T> type, Object v) { if (v != null) s.set(type, (T) v); }

    private static Tag encode(HolderLookup.Provider r, Object v) {
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Boolean b) return ByteTag.valueOf(b);
        if (v instanceof String s) return StringTag.valueOf(s);
        if (v instanceof Component c) return StringTag.valueOf(c.getString());
        if (v instanceof CustomData d) return d.copyTag();
        if (v instanceof ItemContainerContents c) {
            ListTag l = new ListTag();
            for (int i = 0; i < c.getSlots(); i++) {
                ItemStack s = c.getStackInSlot(i);
                if (s.isEmpty()) continue;
                CompoundTag e = new CompoundTag();
                e.putInt("slot", i);
                e.put("item", s.save(r));
                l.add(e);
            }
            return l;
        }
        if (v instanceof BundleContents b) {
            ListTag l = new ListTag();
            for (ItemStack s : b.items()) l.add(s.save(r));
            return l;
        }
        if (v instanceof ItemEnchantments en) {
            CompoundTag t = new CompoundTag();
            for (ResourceLocation id : en.keySet()) t.putInt(id.toString(), en.getLevel(id));
            return t;
        }
        return null;
    }

    private static Object decode(HolderLookup.Provider r, ResourceLocation id, Tag tag) {
        switch (id.getPath()) {
            case "container": {
                ListTag l = (ListTag) tag;
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < l.size(); i++) {
                    CompoundTag e = l.getCompound(i);
                    int slot = e.getInt("slot");
                    while (items.size() <= slot) items.add(EMPTY);
                    items.set(slot, parseOptional(r, e.getCompound("item")));
                }
                return ItemContainerContents.fromItems(items);
            }
            case "bundle_contents": {
                ListTag l = (ListTag) tag;
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < l.size(); i++) parse(r, l.get(i)).ifPresent(items::add);
                return new BundleContents(items);
            }
            case "enchantments", "stored_enchantments": {
                CompoundTag t = (CompoundTag) tag;
                Map<ResourceLocation, Integer> m = new LinkedHashMap<>();
                for (String k : t.getAllKeys()) m.put(ResourceLocation.parse(k), t.getInt(k));
                return new ItemEnchantments(m);
            }
            // Read as literal text, while Minecraft stores these names as JSON text components.
            case "custom_name", "item_name": return Component.literal(tag.getAsString());
            default:
                // Any other compound becomes custom data and any number becomes an int, whatever
                // the component's own type, unlike Minecraft's per-component codecs.
                if (tag instanceof CompoundTag c) return CustomData.of(c);
                if (tag instanceof ByteTag b) return b.getAsByte() != 0;
                if (tag instanceof NumericTag n) return n.getAsInt();
                if (tag instanceof StringTag s) return s.getAsString();
                return null;
        }
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
