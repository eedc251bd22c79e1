/*
 * Heals the user by a fixed amount on right click and refuses when health is already full. Outside
 * creative mode it spends one kit, and it starts the item cooldown.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.util.Tr;

import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Trousse de soins : clic droit, rend 10 points de vie (5 cœurs) ; 3 s avant la suivante. */
public class MedkitItem extends Item {
    public MedkitItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Checked on both sides, so client and server agree on the fail result and no kit is spent
        // at full health.
        if (player.getHealth() >= player.getMaxHealth()) {
            if (!level.isClientSide()) player.displayClientMessage(
                    Tr.c("Vous n'êtes pas blessé.").withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(held);
        }
        if (!level.isClientSide()) {
            player.heal(10.0F);
            if (!player.getAbilities().instabuild) held.shrink(1);
        }
        // Set on both sides, in creative mode too; 60 ticks are the 3 seconds.
        player.getCooldowns().addCooldown(this, 60);
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
    }
}
