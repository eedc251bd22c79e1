package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.commerce.Money;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** Le porte-monnaie : 6 cases à billets, affichées dans un menu. Le contenu est (ré)enregistré
 *  dans la pile d'items à chaque modification et à la fermeture. */
public class WalletMenu extends AbstractContainerMenu {

    public static final int SIZE = 6;

    private final InteractionHand hand;
    private final ItemStack wallet;
    private final SimpleContainer box;
    /** Case de la hotbar où le porte-monnaie est tenu : on ne peut ni la déplacer ni l'éjecter,
     *  sinon le joueur pourrait le détacher de son menu. */
    private final int lockedSlot;

    public WalletMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readEnum(InteractionHand.class));
    }

    public WalletMenu(int id, Inventory inv, InteractionHand hand) {
        super(ModRegistry.WALLET_MENU.get(), id);
        this.hand = hand;
        this.wallet = inv.player.getItemInHand(hand);
        // In the off hand, -1 matches no hotbar index, so no hotbar slot is locked and the
        // off-hand swap key is blocked in clicked() instead.
        this.lockedSlot = hand == InteractionHand.MAIN_HAND ? inv.selected : -1;
        this.box = new SimpleContainer(SIZE) {
            @Override public boolean canPlaceItem(int slot, ItemStack st) { return Money.isNote(st); }
            // Every change to the grid is written back to the wallet at once, so the item never
            // lags behind what the menu shows.
            @Override public void setChanged() { super.setChanged(); save(); }
        };
        // Mise à jour des anciens porte-monnaie, puis contenu dans la grille.
        PorteMonnaieItem.migrate(wallet);
        var items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        // A wallet with no container component opens as six empty slots; copyInto fills at most
        // the SIZE entries of the list.
        wallet.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        for (int i = 0; i < SIZE; i++) box.setItem(i, items.get(i));

        int x0 = 35;
        for (int i = 0; i < SIZE; i++)
            addSlot(new Slot(box, i, x0 + i * 18, 20) {
                @Override public boolean mayPlace(ItemStack st) { return Money.isNote(st); }
            });
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, 9 + r * 9 + c, 8 + c * 18, 51 + r * 18));
        for (int c = 0; c < 9; c++) {
            int idx = c;
            addSlot(new Slot(inv, c, 8 + c * 18, 109) {
                // The hotbar slot holding the wallet cannot be picked up; the other eight behave
                // normally.
                @Override public boolean mayPickup(Player p) { return idx != lockedSlot; }
            });
        }
    }

    private void save() {
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < SIZE; i++) l.add(box.getItem(i).copy());
        wallet.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(l));
    }

    /** Touches de permutation (vers la hotbar) : on bloque celle du porte-monnaie lui-même, et la
     *  touche de la main secondaire s'il est en main gauche. */
    @Override
    public void clicked(int slot, int button, ClickType type, Player p) {
        // For SWAP, button is the hotbar index pressed (0 to 8), or 40 for the off-hand key.
        if (type == ClickType.SWAP && (button == lockedSlot
                || hand == InteractionHand.OFF_HAND && button == 40)) return;
        super.clicked(slot, button, type, p);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        Slot s = slots.get(index);
        if (!s.hasItem()) return ItemStack.EMPTY;
        ItemStack st = s.getItem();
        ItemStack copy = st.copy();
        // Slot order is wallet 0 to 5, then 27 inventory slots, then 9 hotbar slots; shift-click
        // out of the wallet fills from the end.
        if (index < SIZE) {
            if (!moveItemStackTo(st, SIZE, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!Money.isNote(st) || !moveItemStackTo(st, 0, SIZE, false)) {
            return ItemStack.EMPTY;
        }
        if (st.isEmpty()) s.set(ItemStack.EMPTY); else s.setChanged();
        return copy;
    }

    /**
     * Identity check: if the stack in that hand is replaced, even by an equal copy, the menu
     * closes.
     */
    @Override public boolean stillValid(Player p) { return p.getItemInHand(hand) == wallet; }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // Saves once more on close, after the base class has handled the carried stack.
        save();
    }
}
