/*
 * A wallet item that holds bank notes in six container slots. It also handles an older balance
 * kept as a "pax" integer in custom data. value() adds that balance to the value of every stored
 * note. migrate() turns the balance into notes through add(), and keeps as "pax" only what does
 * not fit. add() first tops up matching stacks, then fills empty slots, and returns what is left
 * over. store() moves the notes from the player's inventory into the wallet. A plain right-click
 * opens WalletMenu for the hand being used, and a sneaking right-click runs store().
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

/** Porte-monnaie : 6 cases de billets, plus un éventuel ancien solde en pax
 *  (données de l'item) converti en billets lors de la migration. */
public class PorteMonnaieItem extends Item {
    public PorteMonnaieItem(Properties props) { super(props); }

    // ---- contenu ----

    /** Les 6 cases de billets, toujours taille 6 (vides = EMPTY). */
    public static NonNullList<ItemStack> contents(ItemStack wallet) {
        // The list always has six entries because copyInto only overwrites from the start. Slots
        // the component does not cover stay EMPTY. The list is a new one, so changes to it take
        // effect only through setContents().
        NonNullList<ItemStack> list = NonNullList.withSize(6, ItemStack.EMPTY);
        wallet.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(list);
        return list;
    }

    public static void setContents(ItemStack wallet, List<ItemStack> items) {
        // Replaces the whole container component with the given items.
        wallet.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    /** Valeur totale en pax (résidu legacy + billets). */
    public static int value(ItemStack wallet) {
        // Counting the old balance means a wallet that has not been migrated still shows its full
        // amount.
        int total = legacy(wallet);
        for (ItemStack n : contents(wallet)) total += Money.noteValue(n);
        return total;
    }

    /** Vide tout (contenu + résidu). */
    public static void clear(ItemStack wallet) {
        // Removes all custom data, not just the "pax" key.
        wallet.remove(DataComponents.CONTAINER);
        wallet.remove(DataComponents.CUSTOM_DATA);
    }

    // ---- migration : le vieux solde en données est converti en billets ----

    private static int legacy(ItemStack wallet) {
        CustomData cd = wallet.get(DataComponents.CUSTOM_DATA);
        // getInt returns 0 when the key is missing, so a wallet without the old balance adds
        // nothing.
        return cd == null ? 0 : cd.copyTag().getInt("pax");
    }

    /** Idempotente : sans effet en l'absence de résidu. */
    public static void migrate(ItemStack wallet) {
        int legacy = legacy(wallet);
        // A zero or negative balance is left alone, so calling this again after a full migration
        // does nothing.
        if (legacy <= 0) return;
        // The old balance is removed before the notes are added, so the same amount is never
        // counted twice. Example: a balance of 500 where notes worth 200 do not fit ends up as
        // "pax" 200 plus the notes that did fit.
        wallet.remove(DataComponents.CUSTOM_DATA);
        int rest = add(wallet, Money.notesFor(legacy)).stream().mapToInt(Money::noteValue).sum();
        if (rest > 0) CustomData.update(DataComponents.CUSTOM_DATA, wallet, tag -> tag.putInt("pax", rest));
    }

    /** Range des billets dans les cases (complète d'abord, puis première case vide).
     *  Renvoie ce qui n'a pas pu entrer (portefeuille plein). */
    public static List<ItemStack> add(ItemStack wallet, List<ItemStack> notes) {
        // All changes go into this copy and are written back once, at the end.
        NonNullList<ItemStack> slots = contents(wallet);
        List<ItemStack> overflow = new ArrayList<>();
        for (ItemStack in : notes) {
            // Works on a copy so the caller's stacks are never changed.
            ItemStack stack = in.copy();
            for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
                ItemStack s = slots.get(i);
                // Only stacks with the same item and the same components merge, so notes that
                // differ in any component use separate slots.
                if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, stack)) continue;
                // Example: a slot holds 60 of a maximum 64 and 10 arrive. room is 4, the slot
                // becomes 64, and 6 notes go on to the empty-slot pass.
                int room = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(room);
                stack.shrink(room);
            }
            for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
                // The whole remainder goes into the first empty slot, and the loop ends once the
                // stack is empty.
                if (slots.get(i).isEmpty()) {
                    slots.set(i, stack.copy());
                    stack = ItemStack.EMPTY;
                }
            }
            if (!stack.isEmpty()) overflow.add(stack);
        }
        setContents(wallet, slots);
        return overflow;
    }

    // ---- localisation ----

    /** Premier porte-monnaie de l'inventaire joueur (mains d'abord), sinon vide. */
    public static ItemStack find(Player player) {
        // Checks the main hand, then the off hand. The stack returned is the one in the inventory,
        // so changing it changes the player's wallet.
        for (var hand : net.minecraft.world.InteractionHand.values())
            if (player.getItemInHand(hand).getItem() instanceof PorteMonnaieItem)
                return player.getItemInHand(hand);
        // The items list is the main inventory. The off hand was already checked above.
        for (ItemStack stack : player.getInventory().items)
            if (stack.getItem() instanceof PorteMonnaieItem) return stack;
        return ItemStack.EMPTY;
    }

    /** Range dans le porte-monnaie les billets de l'inventaire du joueur ; ce qui
     *  n'entre pas reste dans l'inventaire. Renvoie la valeur rangée. */
    public static int store(Player player, ItemStack wallet) {
        // Migrating first lets the old balance take its slots before the inventory notes do. The
        // return value is the rise in value() from before to after.
        migrate(wallet);
        int before = value(wallet);
        var inv = player.getInventory();
        // Goes through every container slot, armour and off hand included. Each note stack is
        // added on its own, and whatever does not fit goes back into the same slot.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!Money.isNote(stack)) continue;
            // A single input stack produces at most one overflow stack, so left.get(0) holds the
            // whole remainder.
            List<ItemStack> left = add(wallet, List.of(stack.copy()));
            inv.setItem(i, left.isEmpty() ? ItemStack.EMPTY : left.get(0));
        }
        return value(wallet) - before;
    }

    // ---- usage ----

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack wallet = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            if (player.isShiftKeyDown()) {
                // The result appears in the action bar. A gain of 0 adds a hint that there was
                // nothing to store or no room left.
                int gained = store(sp, wallet);
                sp.displayClientMessage(Tr.c(Tr.f("%sporte-monnaie : %s%s",
                        gained > 0 ? Tr.f("+%s rangés · ", Money.fmt(gained)) : "",
                        Money.fmt(value(wallet)),
                        gained == 0 ? " (rien à ranger, ou plus de place)" : ""))
                        .withStyle(ChatFormatting.GOLD), true);
            } else {
                // The hand is written to the buffer so the client can build a WalletMenu for the
                // same hand. The title shows the value at the moment the menu opens.
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, pl) -> new WalletMenu(id, inv, hand),
                        Tr.c(Tr.f("Porte-monnaie · %s", Money.fmt(value(wallet))))),
                        buf -> buf.writeEnum(hand));
            }
        }
        return InteractionResultHolder.sidedSuccess(wallet, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag adv) {
        tip.add(Tr.c(Tr.f("Contient %s", Money.fmt(value(stack)))).withStyle(ChatFormatting.GOLD));
        tip.add(Tr.c("Clic droit : ouvrir · Maj + clic droit : ranger mes billets")
                .withStyle(ChatFormatting.GRAY));
    }
}
