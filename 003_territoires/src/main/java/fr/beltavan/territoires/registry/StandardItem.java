/*
 * Item form of the standard block, whose chosen flag, size and currently shown flag are kept in
 * the stack's custom data. make builds a stack with these three keys. inventoryTick keeps "shown"
 * in step with the chosen flag or, when none is chosen, with the flag key of the holder's nation.
 * When the block is placed, the holder's nation id, the chosen flag and the size are passed to the
 * new FlagBlockEntity.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** L'étendard : bloc-porte-drapeau personnalisable (drapeau, taille). */
public class StandardItem extends BlockItem {

    public StandardItem(Block block, Properties props) {
        super(block, props);
    }

    /**
     * Returns a copy of the custom data, or a fresh empty tag when there is none, so edits to it
     * never reach the stack and writes must go through CustomData.update.
     */
    static CompoundTag data(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd == null ? new CompoundTag() : cd.copyTag();
    }

    /** Drapeau actuellement affiché par l'étendard : son choix, ou à défaut la nation de celui qui le tient. */
    public static String shown(ItemStack st) {
        // Gives an empty string when the key is absent, for example on a stack not built by make
        // and not yet ticked.
        return data(st).getString("shown");
    }

    static ItemStack make(String chosen, int size, String shown) {
        ItemStack st = new ItemStack(ModRegistry.ETENDARD_ITEM.get());
        CustomData.update(DataComponents.CUSTOM_DATA, st, t -> {
            // A null choice is stored as "", which inventoryTick reads as "follow the holder's
            // nation".
            t.putString("flag", chosen == null ? "" : chosen);
            t.putInt("size", size);
            t.putString("shown", shown == null ? "" : shown);
        });
        return st;
    }

    /** Suit la nation de celui qui le tient, par échantillonnage (une fois toutes les 40 ticks par case). */
    @Override
    public void inventoryTick(ItemStack st, Level level, Entity holder, int slot, boolean selected) {
        // Staggers the sampling by slot: for slot 5 it runs only when game time mod 40 is 5, and
        // slot 45 shares that tick.
        if (level.isClientSide || !(holder instanceof ServerPlayer sp)
                || level.getGameTime() % 40L != slot % 40) return;
        CompoundTag t = data(st);
        String want = t.getString("flag");
        if (want.isEmpty()) {
            Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            want = n == null ? "" : n.flagKey();
        }
        // Writes only when the value differs, so an unchanged stack is not rewritten every sample.
        if (!want.equals(t.getString("shown"))) {
            String w = want;
            CustomData.update(DataComponents.CUSTOM_DATA, st, x -> x.putString("shown", w));
        }
    }

    /** À la pose : applique le choix du joueur à la nouvelle bannière. */
    @SuppressWarnings("deprecation")
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack st, BlockState state) {
        boolean r = super.updateCustomBlockEntityTag(pos, level, player, st, state);
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof FlagBlockEntity be) {
            CompoundTag t = data(st);
            Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            // A nationless player passes a null id, and a stack without "size" passes 0.
            be.apply(n == null ? null : n.id, t.getString("flag"),
                    t.contains("size") ? t.getInt("size") : 0);
        }
        return r;
    }

    @Override
    public String getDescriptionId() {
        return "item.paxterritoires.etendard";
    }
}
