/*
 * Stores banknotes inside the item: six slots held in the vanilla CONTAINER component, plus an
 * older integer balance under "pax" in custom data. value adds the legacy integer to the value of
 * each note. migrate turns that integer into notes, keeping in the integer only what doesn't fit.
 * add stacks notes onto matching slots first, then into empty ones, and returns the overflow.
 * store and the sneak-use shortcut use add to move inventory notes into the wallet, and a plain
 * use opens WalletMenu for the hand holding it.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.commerce.Money;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

/** Portefeuille à billets : 6 slots, contenu dans le composant vanilla CONTAINER.
 * Ancien format : un int "pax" en CUSTOM_DATA → migré en billets. */
public class PorteMonnaieItem extends Item {

    public PorteMonnaieItem(Properties props) {
        super(props);
    }

    /**
     * A fresh six-slot list is filled from the component each time, so callers edit a working list
     * and must write it back with setContents.
     */
    public static NonNullList<ItemStack> contents(ItemStack st) {
        NonNullList<ItemStack> l =
                NonNullList.withSize(6, ItemStack.EMPTY);
        st.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY).copyInto(l);
        return l;
    }

    public static void setContents(ItemStack st, List<ItemStack> items) {
        st.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(items));
    }

    public static int value(ItemStack st) {
        int t = legacy(st);
        for (ItemStack s : contents(st)) t += Money.noteValue(s);
        return t;
    }

    /** Vide le portefeuille de tout (billets du composant + ancien int), sans migrer. */
    public static void clear(ItemStack st) {
        st.remove(DataComponents.CONTAINER);
        st.remove(DataComponents.CUSTOM_DATA);
    }

    /** Ancien solde entier éventuel (CUSTOM_DATA "pax"). */
    private static int legacy(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        // When the "pax" key is missing, getInt reads 0, so wallets without a legacy balance count
        // as zero.
        return cd == null ? 0 : cd.copyTag().getInt("pax");
    }

    /** Migration : l'ancien int → billets glissés dans les slots ; l'int ne garde que ce qui ne tient pas. */
    public static void migrate(ItemStack st) {
        int v = legacy(st);
        if (v <= 0) return;
        // The tag is copied before the component is removed, so the leftover amount can be written
        // back into it.
        CompoundTag t = st.get(DataComponents.CUSTOM_DATA).copyTag();
        st.remove(DataComponents.CUSTOM_DATA);
        int r = 0;
        // notesFor splits the amount into notes, and add returns those that didn't fit. Their
        // summed value becomes the new legacy integer; for a full wallet, r equals v.
        for (ItemStack s : add(st, Money.notesFor(v))) r += Money.noteValue(s);
        if (r > 0) {
            t.putInt("pax", r);
            st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        }
    }

    /** Ajoute des billets aux slots (empilement aux semblables, premier slot libre). Ce qui ne tient
     * pas est renvoyé. */
    public static List<ItemStack> add(ItemStack wallet, List<ItemStack> notes) {
        NonNullList<ItemStack> l = contents(wallet);
        List<ItemStack> rest = new ArrayList<>();
        for (ItemStack n : notes) {
            ItemStack left = n.copy();
            // First pass: top up existing matching stacks to their max size. A slot holding 60 of
            // a note with max 64, given 10 more, takes k = 4 and leaves 6.
            for (int i = 0; i < l.size() && !left.isEmpty(); i++) {
                ItemStack s = l.get(i);
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, left)) {
                    int k = Math.min(left.getCount(), s.getMaxStackSize() - s.getCount());
                    s.grow(k);
                    left.shrink(k);
                }
            }
            // Second pass: the whole remainder goes into the first empty slot, and left is emptied
            // so the loop stops there.
            for (int i = 0; i < l.size() && !left.isEmpty(); i++) {
                if (l.get(i).isEmpty()) {
                    l.set(i, left.copy());
                    left = ItemStack.EMPTY;
                }
            }
            if (!left.isEmpty()) rest.add(left);
        }
        // The working list is written back once, after every note has been placed.
        setContents(wallet, l);
        return rest;
    }

    /** Le portefeuille porté (main puis sac), ou empty. */
    public static ItemStack find(Player p) {
        // Both hands are checked before the main inventory items. The live stack is returned, not
        // a copy, so changes to it change the player's wallet.
        for (InteractionHand h : InteractionHand.values()) {
            if (p.getItemInHand(h).getItem() instanceof PorteMonnaieItem) return p.getItemInHand(h);
        }
        for (ItemStack st : p.getInventory().items) {
            if (st.getItem() instanceof PorteMonnaieItem) return st;
        }
        return ItemStack.EMPTY;
    }

    /** Range les billets de l'inventaire dans le portefeuille (ce qui ne tient pas y reste).
     * @return la valeur rangée. */
    public static int store(Player p, ItemStack wallet) {
        // Migrating first turns any legacy integer into notes, so the before and after values
        // compare the same kind of content.
        migrate(wallet);
        int before = value(wallet);
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (Money.isNote(st)) {
                List<ItemStack> rest = add(wallet, List.of(st.copy()));
                // Only one note stack is passed to add, so the rest list holds at most one stack,
                // and it stays in the inventory slot.
                inv.setItem(i, rest.isEmpty() ? ItemStack.EMPTY : rest.get(0));
            }
        }
        return value(wallet) - before;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack st = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            if (player.isShiftKeyDown()) { // raccourci : ranger mes billets
                int n = store(sp, st);
                // The message goes to the action bar; the "nothing to store" hint appears only
                // when no value moved.
                sp.displayClientMessage(Component.literal(
                                (n > 0 ? "+" + Money.fmt(n) + " rangés · " : "") + "porte-monnaie : "
                                        + Money.fmt(value(st))
                                        + (n == 0 ? " (rien à ranger, ou plus de place)" : "")).
                        withStyle(ChatFormatting.GOLD), true);
            } else {
                // The hand is also written to the open buffer, so the client-side menu can find
                // the wallet in that hand.
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, pl) -> new WalletMenu(id, inv, hand),
                        Component.literal("Porte-monnaie · " + Money.fmt(value(st)))),
                        buf -> buf.writeEnum(hand));
            }
        }
        return InteractionResultHolder.sidedSuccess(st, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Contient " + Money.fmt(value(st))).withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Clic droit : ouvrir · Maj + clic droit : ranger mes billets")
                .withStyle(ChatFormatting.GRAY));
    }
}
