/*
 * Ties an item to a player UUID: create builds a stack holding the holder's UUID in its custom
 * data plus a styled name, and owner reads that UUID back. A right click on the server passes it
 * to IdentityService.show.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.identity.Identity;
import fr.beltavan.territoires.identity.IdentityService;
import fr.beltavan.territoires.util.Tr;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Carte d'identité : porte l'UUID de son titulaire ; au clic droit, elle se montre
 *  (au porteur, et au joueur qu'il regarde). */
public class IdCardItem extends Item {
    public IdCardItem(Properties props) { super(props); }

    public static ItemStack create(Identity.Card c) {
        ItemStack st = new ItemStack(ModRegistry.CARTE_IDENTITE.get());
        CompoundTag tag = new CompoundTag();
        // The UUID under "owner" is the only entry owner() looks for later.
        tag.putUUID("owner", c.player());
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        st.set(DataComponents.CUSTOM_NAME, Tr.c(Tr.f("Carte d'identité : %s", c.fullName()))
                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.AQUA)));
        return st;
    }

    /** Titulaire de la carte, ou null. */
    public static UUID owner(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = cd == null ? new CompoundTag() : cd.copyTag();
        // Gives null for a stack with no custom data or no "owner" entry, such as a card not built
        // by create.
        return tag.hasUUID("owner") ? tag.getUUID("owner") : null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        UUID owner = owner(held);
        if (!level.isClientSide() && player instanceof ServerPlayer sp && owner != null)
            IdentityService.show(sp, owner);
        // Success is returned even when the card has no owner, so the click is used up either way.
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
    }
}
