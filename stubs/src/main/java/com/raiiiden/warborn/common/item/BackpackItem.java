// Stand-in for Warborn (not served): the backpack: used, it opens its menu; its slots' handler keeps what it holds in
// the item (its container component) each time the handler is told a slot changed.
package com.raiiiden.warborn.common.item;

import com.raiiiden.warborn.common.menu.BackpackMenu;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BackpackItem extends Item {
    public static final int SIZE = 9;

    public BackpackItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide())
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> new BackpackMenu(id, inv, stack), stack.getHoverName()));
        return InteractionResultHolder.success(stack);
    }

    /** The backpack's slots, read from the item; each change told to the handler is written back to it. */
    public static ItemStackHandler handler(ItemStack stack) {
        NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        return new ItemStackHandler(SIZE) {
            { for (int i = 0; i < SIZE; i++) stacks.set(i, items.get(i)); }

            @Override protected void onContentsChanged(int slot) {
                stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stacks));
            }
        };
    }
}
