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

/**
 * Étendard portatif : pose son bloc comme n'importe quel bloc. Son état variable
 * (drapeau + taille) voyage dans le CUSTOM_DATA de l'ItemStack, le BlockEntity du
 * bloc posé le reprend.
 */
public class StandardItem extends BlockItem {

    public StandardItem(Block block, Properties props) { super(block, props); }

    static CompoundTag data(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        // Returns a copy, and an empty tag when the stack has no data.
        return cd == null ? new CompoundTag() : cd.copyTag();
    }

    /** Drapeau affiché : le drapeau choisi s'il y en a un, sinon celui de la nation
     *  du porteur (tenu à jour dans l'inventaire). */
    public static String shown(ItemStack st) { return data(st).getString("shown"); }

    /** Étendard avec état : drapeau choisi, taille et drapeau affiché. */
    static ItemStack make(String flag, int size, String shown) {
        ItemStack st = new ItemStack(ModRegistry.ETENDARD_ITEM.get());
        CustomData.update(DataComponents.CUSTOM_DATA, st, t -> {
            // A null flag or null shown is stored as "". An empty flag means "follow the bearer's
            // nation".
            t.putString("flag", flag == null ? "" : flag);
            t.putInt("size", size);
            t.putString("shown", shown == null ? "" : shown);
        });
        return st;
    }

    /** Côté serveur, toutes les 2 s (décalé selon la case), tient "shown" à jour
     *  avec le drapeau voulu. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity,
                              int slot, boolean selected) {
        // Runs once every 40 ticks per slot. Slot 3 updates at game times 3, 43, 83 and so on,
        // which spreads the work across slots.
        if (level.isClientSide || !(entity instanceof ServerPlayer sp)
                || level.getGameTime() % 40 != slot % 40) return;
        var tag = data(stack);
        String want = tag.getString("flag");
        if (want.isEmpty()) {                          // sans drapeau choisi : celui de la nation
            Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            // A player without a nation gets an empty displayed flag.
            want = n == null ? "" : n.flagKey();
        }
        // Writes only on change, so the stack is not rewritten every cycle.
        if (!want.equals(tag.getString("shown"))) {
            // Effectively final copy so the lambda can capture it.
            String w = want;
            CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString("shown", w));
        }
    }

    /** Après la pose, transmet au BlockEntity la nation du poseur, le drapeau et la taille de l'ItemStack. */
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player,
                                                 ItemStack stack, BlockState state) {
        // The parent runs first. apply then sets the nation, flag and size on the block entity.
        boolean ok = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof FlagBlockEntity fbe) {
            var tag = data(stack);
            Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            // The nation id is null for a player without a nation, and a missing size is passed as
            // 0.
            fbe.apply(n == null ? null : n.id, tag.getString("flag"),
                    tag.contains("size") ? tag.getInt("size") : 0);
        }
        return ok;
    }

    /** Clé de traduction propre à l'item. */
    @Override
    public String getDescriptionId() { return "item.paxterritoires.etendard"; }
}
