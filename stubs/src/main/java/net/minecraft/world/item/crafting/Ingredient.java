// Stand-in for Minecraft (not served): what a recipe slot accepts: some items or an item tag.
package net.minecraft.world.item.crafting;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null); }
    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    @Override public boolean test(ItemStack s) {
        // A null stack matches the empty ingredient in this stub, while Minecraft returns false
        // for null.
        if (s == null || s.isEmpty()) return isEmpty();
        return tag != null ? s.is(tag) : items.contains(s.getItem());
    }

    public boolean isEmpty() { return tag == null && items.isEmpty(); }
}
