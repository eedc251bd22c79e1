// Stand-in for Minecraft (not served): a tab of the creative inventory: title, icon and items.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

import java.util.function.Supplier;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator gen) {
        this.displayName = displayName;
        this.iconGenerator = icon;
        this.displayItemsGenerator = gen;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }


    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    /**
     * Empty here, while Minecraft's version carries the enabled features, the operator flag and a
     * registry lookup for the display items generator.
     */
    public static class ItemDisplayParameters { }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(Item item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> { };

        public Builder title(Component c) { displayName = c; return this; }
        public Builder icon(Supplier<ItemStack> s) { iconGenerator = s; return this; }
        public Builder displayItems(DisplayItemsGenerator g) { displayItemsGenerator = g; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator); }
    }
}
