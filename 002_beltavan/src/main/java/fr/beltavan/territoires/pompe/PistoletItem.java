/*
 * Provides the fuel nozzle item that exists only while a pump lends it out. A server-side right
 * click hands the held stack to PompesCarburant.gachette. Every second, a server check removes the
 * stack unless its pump, found through PompesCarburant.pompeDe, is loaded and names this holder as
 * its carrier. A nozzle dropped as an item entity is discarded at once, so it can only live in an
 * inventory.
 */
package fr.beltavan.territoires.pompe;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PistoletItem extends Item {

    public PistoletItem(Properties proprietes) {
        super(proprietes);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level niveau, Player joueur, InteractionHand main) {
        // The stack is returned unchanged; any change to it is made by gachette on the server.
        ItemStack pile = joueur.getItemInHand(main);

        // Only the server acts, and only for a real ServerPlayer; the null third argument is
        // passed as is.
        if (!niveau.isClientSide() && joueur instanceof ServerPlayer serverPlayer) {
            PompesCarburant.gachette(serverPlayer, pile, null);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(pile, niveau.isClientSide());
    }

    /**
     * Le pistolet ne reste en inventaire que si sa pompe est chargée et le désigne encore comme
     * tenu par ce porteur ; vérifié une fois par seconde.
     */
    @Override
    public void inventoryTick(ItemStack pile, Level niveau, Entity porteur, int emplacement, boolean selectionne) {
        // The check passes only when tickCount modulo 20 equals 3, for example on ticks 3, 23 and
        // 43.
        if (niveau.isClientSide() || porteur.tickCount % 20 != 3) {
            return;
        }
        // Null when the stack has no readable pump position.
        BlockPos position = PompesCarburant.pompeDe(pile);
        if (position == null || !niveau.isLoaded(position)
                || !(niveau.getBlockEntity(position) instanceof PompeBlockEntity pompe)
                || !porteur.getUUID().equals(pompe.porteur)) {
            // Emptying the stack makes it vanish from the slot without dropping anything.
            pile.setCount(0);
        }
    }

    /** Un pistolet lâché au sol disparaît aussitôt. */
    @Override
    public boolean onEntityItemUpdate(ItemStack pile, ItemEntity entite) {
        if (!entite.level().isClientSide()) {
            // The client copy is left for the server's removal to clear.
            entite.discard();
        }
        // Returning true skips the vanilla item-entity update, so nothing can be picked up in
        // between.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack pile, Item.TooltipContext informations, List<Component> lignes,
                                TooltipFlag avance) {
        lignes.add(Component.translatable("Clic droit sur un véhicule : faire le plein.")
                .withStyle(ChatFormatting.GRAY));
        lignes.add(Component.translatable("Clic droit sur la pompe : raccrocher.")
                .withStyle(ChatFormatting.GRAY));
    }
}
