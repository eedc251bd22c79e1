/*
 * Turns a technology's plans into a consumable item. create stores the research id, display name
 * and country of origin in the item's custom data and gives it a gold name. On right click the
 * server applies the licence to the player's nation through CommerceService and removes one copy
 * only if that succeeds. The tooltip lines appear only on stacks that carry a research id.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;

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

/** Plans d'une technologie : les plans portent l'ID de recherche ({@code tech}), son nom et le pays
 * d'origine (NBT) ; clic droit = la licence est appliquée à la nation du joueur et un exemplaire
 * est consommé. */
public class PlansItem extends Item {

    public PlansItem(Properties props) {
        super(props);
    }

    public static ItemStack create(String techId, String techName, String fromCountry) {
        ItemStack st = new ItemStack(ModRegistry.PLANS.get());
        CompoundTag t = new CompoundTag();
        t.putString("tech", techId);
        t.putString("nom", techName);
        t.putString("pays", fromCountry);
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        st.set(DataComponents.CUSTOM_NAME,
                Component.literal("Plans : " + techName).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        return st;
    }

    private static CompoundTag data(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        // A copy of the tag is returned, and an empty tag when there is no custom data, so
        // getString then yields "" instead of failing.
        return cd == null ? new CompoundTag() : cd.copyTag();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack st = player.getItemInHand(hand);
        // The client only reports success; the nation lookup and licence application happen on the
        // server.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(st);
        }
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) {
            sp.sendSystemMessage(Msg.error("Rejoignez une nation pour exploiter ces plans."));
            return InteractionResultHolder.fail(st);
        }
        // applyLicence returns an error text on refusal and null on success. On refusal the
        // message is shown and the plans stay in hand.
        String err = CommerceService.applyLicence(d, n,
                data(st).getString("tech"), System.currentTimeMillis());
        if (err != null) {
            sp.sendSystemMessage(Msg.error(err));
            return InteractionResultHolder.fail(st);
        }
        sp.sendSystemMessage(Msg.ok("Licence exploitée : « " + data(st).getString("nom")
                + " » est acquise par " + n.officialName() + "."));
        // One copy is consumed only after the licence was applied, so a failed use never costs the
        // item.
        st.shrink(1);
        return InteractionResultHolder.consume(st);
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        CompoundTag t = data(st);
        // Stacks without a tech entry, such as a bare item, show no licence lines.
        if (t.contains("tech")) {
            lines.add(Component.literal("Licence de fabrication").withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("Clic droit : votre nation acquiert la technologie")
                    .withStyle(ChatFormatting.DARK_GREEN));
            lines.add(Component.literal("Non revendable").withStyle(ChatFormatting.RED));
        }
    }
}
