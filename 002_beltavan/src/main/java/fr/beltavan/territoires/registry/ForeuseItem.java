/*
 * Turns an item into a charged drill: a charge count kept in the stack's custom data speeds up
 * pickaxe- or shovel-mineable blocks and lets them drop. Each such block mined on the server costs
 * one unit, and a right click trades one redstone dust from the inventory for a fixed refill.
 * Every override reads the count through charge(ItemStack), so a stack with no custom data counts
 * as zero and acts as a plain item.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.util.Tr;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Foreuse à main : tant qu'elle a de la charge, elle creuse vite pierre, minerais et terre
 * (une unité par bloc, {@value #MAX} au plus). Clic droit : une poudre de redstone de
 * l'inventaire la recharge de {@value #PAR_REDSTONE}.
 */
public class ForeuseItem extends Item {

    static final int MAX = 512;
    static final int PAR_REDSTONE = 32;

    public ForeuseItem(Properties props) { super(props); }

    /** Charge restante (0 à {@value #MAX}), gardée dans les données de l'objet. */
    public static int charge(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        // A missing component and a missing "charge" key both give 0, so a freshly made drill
        // starts empty.
        return cd == null ? 0 : cd.copyTag().getInt("charge");
    }

    private static void charge(ItemStack st, int c) {
        // Goes through CustomData.update, so other keys already in the stack's tag stay in place.
        CustomData.update(DataComponents.CUSTOM_DATA, st, t -> t.putInt("charge", c));
    }

    private static boolean creuse(BlockState s) {
        return s.is(BlockTags.MINEABLE_WITH_PICKAXE) || s.is(BlockTags.MINEABLE_WITH_SHOVEL);
    }

    @Override
    public float getDestroySpeed(ItemStack st, BlockState s) {
        // The speed is 12 only while charged and on a matching block, and 1 otherwise.
        return charge(st) > 0 && creuse(s) ? 12.0F : 1.0F;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack st, BlockState s) {
        return charge(st) > 0 && creuse(s);
    }

    @Override
    public boolean mineBlock(ItemStack st, Level level, BlockState s, BlockPos pos, LivingEntity e) {
        // The charge is spent only on the server. Mining a block of another kind, or mining with
        // zero charge, costs nothing, and the method returns true in every case.
        if (!level.isClientSide() && creuse(s) && charge(st) > 0) charge(st, charge(st) - 1);
        return true;
    }

    /** Recharge : une poudre de redstone prise dans l'inventaire. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        int c = charge(held);
        // A refill is refused whenever it would pass the cap, not only at 512: at 490, 490 + 32 =
        // 522 > 512, so the drill stays at 490.
        if (c + PAR_REDSTONE > MAX) return InteractionResultHolder.fail(held); // déjà pleine
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (!inv.getItem(i).is(Items.REDSTONE)) continue;
            if (!level.isClientSide()) {
                inv.getItem(i).shrink(1);
                charge(held, c + PAR_REDSTONE);
                player.displayClientMessage(Tr.c(Tr.f("Foreuse : %s / %s", c + PAR_REDSTONE, MAX))
                        .withStyle(ChatFormatting.GOLD), true);
            }
            // The first redstone slot found ends the loop. The client returns success without
            // touching the inventory, while the server takes one dust and writes c + 32.
            return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
        }
        if (!level.isClientSide()) player.displayClientMessage(
                Tr.c("Il faut de la poudre de redstone pour recharger la foreuse.").withStyle(ChatFormatting.RED), true);
        return InteractionResultHolder.fail(held);
    }
}
