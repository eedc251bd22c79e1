// Stand-in for NeoForge (not served): moves fluids between a held container and a fluid handler.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import java.util.Optional;

public class FluidUtil {
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(stack, null));
    }

    /** Empties the held container into the handler, or else fills it from the handler; the hand then
     *  holds the container as it became. Returns whether some fluid moved. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        IFluidHandlerItem item = getFluidHandler(held.copyWithCount(1)).orElse(null);
        if (item == null) return false;
        // The held container is emptied first, then filled. NeoForge tries filling it first, and
        // also plays the fill or empty sound.
        if (transfer(item, handler).isEmpty() && transfer(handler, item).isEmpty()) return false;
        ItemStack result = item.getContainer();
        if (held.getCount() == 1) player.setItemInHand(hand, result);
        else {
            held.shrink(1);
            ItemHandlerHelper.giveItemToPlayer(player, result);
        }
        return true;
    }

    /** Moves what the source can give and the target can take, whole (a bucket gives 1000 mB or nothing). */
    private static FluidStack transfer(IFluidHandler from, IFluidHandler to) {
        FluidStack offered = from.drain(Integer.MAX_VALUE, FluidAction.SIMULATE);
        if (offered.isEmpty()) return FluidStack.EMPTY;
        int room = to.fill(offered.copy(), FluidAction.SIMULATE);
        FluidStack part = room <= 0 ? FluidStack.EMPTY : from.drain(room, FluidAction.SIMULATE);
        if (part.isEmpty() || to.fill(part.copy(), FluidAction.SIMULATE) != part.getAmount()) return FluidStack.EMPTY;
        FluidStack moved = from.drain(room, FluidAction.EXECUTE);
        to.fill(moved.copy(), FluidAction.EXECUTE);
        return moved;
    }
}
