/*
 * Plans items that hand a technology to the user's nation. create() writes the technology id, its
 * display name and a country string into the stack's custom data and gives it a gold, non-italic
 * name. On the server, right-click finds the player's nation and passes the technology id and the
 * current time to CommerceService.applyLicence. A null result means success: the player gets a
 * confirmation and one plans item is used up. Any other result is shown to the player as an error
 * and the stack stays as it was.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Plans : licence de fabrication ; au clic droit, la nation du joueur acquiert
 *  la technologie et les plans sont consommés. */
public class PlansItem extends Item {
    public PlansItem(Properties props) { super(props); }

    /**
     * The three strings go under the keys tech, nom and pays. Only nom is used for the visible
     * name, formatted as "Plans : <nom>".
     */
    public static ItemStack create(String techId, String nom, String pays) {
        ItemStack st = new ItemStack(ModRegistry.PLANS.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("tech", techId);
        tag.putString("nom", nom);
        tag.putString("pays", pays);
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        st.set(DataComponents.CUSTOM_NAME, Tr.c(Tr.f("Plans : %s", nom))
                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        return st;
    }

    /**
     * Returns a copy, so changing the returned tag never alters the stack. A stack without custom
     * data gives an empty tag, and getString on it returns an empty string instead of failing.
     */
    private static CompoundTag data(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd == null ? new CompoundTag() : cd.copyTag();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The client returns success without doing anything, so every check and the consumption
        // happen only on the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp))
            return InteractionResultHolder.success(held);
        NationData data = NationData.get(sp.getServer());
        Nation own = data.ofPlayer(sp.getUUID());
        // A player with no nation gets an error and the stack stays whole.
        if (own == null) {
            sp.sendSystemMessage(Msg.error("Rejoignez une nation pour exploiter ces plans."));
            return InteractionResultHolder.fail(held);
        }
        // The tag is read again here and again for the message. Each call copies the custom data,
        // so both reads see the same stored values.
        String error = CommerceService.applyLicence(data, own,
                data(held).getString("tech"), System.currentTimeMillis());
        if (error != null) {
            sp.sendSystemMessage(Msg.error(error));
            return InteractionResultHolder.fail(held);
        }
        sp.sendSystemMessage(Msg.ok(Tr.f("Licence exploitée : « %s » est acquise par %s.",
                data(held).getString("nom"), own.officialName())));
        // The stack shrinks only after applyLicence succeeds, and by one, so a stack of several
        // plans needs one use per technology.
        held.shrink(1);
        return InteractionResultHolder.consume(held);
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag adv) {
        CompoundTag t = data(st);
        // A stack with no tech key, such as one not built by create(), shows none of the licence
        // lines.
        if (!t.contains("tech")) return;
        tip.add(Tr.c("Licence de fabrication").withStyle(ChatFormatting.GRAY));
        tip.add(Tr.c("Clic droit : votre nation acquiert la technologie")
                .withStyle(ChatFormatting.DARK_GREEN));
        tip.add(Tr.c("Non revendable").withStyle(ChatFormatting.RED));
    }
}
