/*
 * Alliance treaty item whose state is held in the stack's custom data. create stores both nations'
 * ids and official names and gives the stack a gold name. On the server, use hands the click to
 * sign, which checks the player's nation and rank, the side already signed, and that the alliance
 * proposal still stands. The first valid signature records the signer's name under signFrom or
 * signTo, and the second accepts the proposal, sets "done" and adds the glint. appendHoverText
 * shows the same state.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Traité d'alliance : objet papier entre deux nations. Chaque camp signe au clic droit (chef ou
 *  ministre), et c'est leur signature qui valide l'alliance. L'état (signataires) vit dans un CustomData. */
public class TraiteItem extends Item {

    public TraiteItem(Properties p) {
        super(p);
    }

    /** Rédige un traité entre deux nations. */
    public static ItemStack create(Nation from, Nation to) {
        ItemStack st = new ItemStack(ModRegistry.TRAITE.get());
        CompoundTag t = new CompoundTag();
        t.putUUID("from", from.id);
        t.putUUID("to", to.id);
        t.putString("fromName", from.officialName());
        t.putString("toName", to.officialName());
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        st.set(DataComponents.CUSTOM_NAME, Component.literal(
            "Traité d'alliance : " + from.shortName() + " – " + to.shortName())
            .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        return st;
    }

    private static CompoundTag data(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd == null ? new CompoundTag() : cd.copyTag();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack st = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            CompoundTag t = data(st);
            // A stack without "from" was not made by create, so it fails before sign tries to read
            // both ids.
            if (!t.hasUUID("from")) return InteractionResultHolder.fail(st); // traité vierge
            // A concluded treaty only shows its status in the action bar and leaves the data
            // untouched.
            if (t.getBoolean("done")) {
                sp.displayClientMessage(Component.literal(
                    "Traité signé par les deux nations : l'alliance est en vigueur.")
                    .withStyle(ChatFormatting.GOLD), true);
                return InteractionResultHolder.success(st);
            }
            NationData d = NationData.get(sp.getServer());
            Nation n = d.ofPlayer(sp.getUUID());
            // The rank check happens here. A player without a nation passes false, but sign turns
            // them away earlier because no side matches.
            Sign r = sign(d, st, n, n != null && n.atLeast(sp.getUUID(), Rank.MINISTRE),
                sp.getGameProfile().getName());
            if (!r.ok()) {
                sp.sendSystemMessage(Msg.error(r.message()));
                return InteractionResultHolder.fail(st);
            }
            level.playSound(null, sp.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1f);
            // Only the concluding signature is announced to every player. A first signature is
            // shown to the signer alone.
            if (r.concluded()) {
                sp.getServer().getPlayerList().broadcastSystemMessage(Msg.ok(r.message()), false);
            } else {
                sp.sendSystemMessage(Msg.ok(r.message()));
            }
            return InteractionResultHolder.success(st);
        }
        // The client always reports success, and every change happens on the server side.
        return InteractionResultHolder.success(st);
    }

    /** Résultat d'une signature. */
    public record Sign(boolean ok, boolean concluded, String message) {}

    /** Le cœur de la signature, sans dépendance au joueur. */
    public static Sign sign(NationData d, ItemStack st, Nation n, boolean canSign, String signer) {
        // The checks run in a fixed order (party, rank, already signed, proposal still valid), so
        // the first failing one supplies the message.
        CompoundTag t = data(st);
        UUID from = t.getUUID("from"), to = t.getUUID("to");
        // A member of the "from" nation writes to "signFrom" and a member of the "to" nation
        // writes to "signTo", while anyone else gets null and is refused.
        String side = n == null ? null : n.id.equals(from) ? "signFrom" : n.id.equals(to) ? "signTo" : null;
        if (side == null)
            return new Sign(false, false, "Ce traité ne concerne pas votre nation. Remettez-le au chef "
                + "ou à un ministre de " + t.getString("toName") + ".");
        if (!canSign)
            return new Sign(false, false, "Seuls le chef et les ministres signent les traités.");
        // The check is per nation, so a second minister of a nation that already signed is refused
        // too.
        if (!t.getString(side).isEmpty())
            return new Sign(false, false, "Votre nation a déjà signé (" + t.getString(side)
                + "). Remettez le traité à l'autre nation.");
        Diplomacy dip = d.diplomacy();
        // The proposal is looked up in the from→to direction. If it was withdrawn or is no longer
        // an alliance, the signatures have no effect.
        Diplomacy.Proposal prop = dip.proposal(from, to);
        if (prop == null || prop.type() != Diplomacy.Relation.ALLIANCE)
            return new Sign(false, false, "Ce traité n'est plus valable : la proposition d'alliance a "
                + "été retirée ou refusée.");
        t.putString(side, signer);
        // t is a copy, so it must be set back for the signature to persist.
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        // Both keys are filled only when each nation has signed once, because the already-signed
        // check stops a repeat on the same side.
        if (!t.getString("signFrom").isEmpty() && !t.getString("signTo").isEmpty()) {
            dip.accept(to, from); // leurs deux signatures valident : l'alliance prend effet
            t.putBoolean("done", true);
            // t changed after the previous set, so the data is written again to store "done".
            st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            // Marks the nation data as changed, because accepting the proposal altered its
            // diplomacy.
            d.setDirty();
            // If either nation no longer exists, the name stored at creation is used instead.
            Nation a = d.byId(from), b = d.byId(to);
            return new Sign(true, true, (a == null ? t.getString("fromName") : a.officialName()) + " et "
                + (b == null ? t.getString("toName") : b.officialName())
                + " signent un traité d'alliance (" + t.getString("signFrom") + ", "
                + t.getString("signTo") + ").");
        }
        // The other party is the one that still has to sign. For example, a signature on
        // "signFrom" points to toName.
        String other = side.equals("signFrom") ? t.getString("toName") : t.getString("fromName");
        return new Sign(true, false, "Signé au nom de " + n.officialName()
            + ". Remettez le traité au chef ou à un ministre de " + other + " pour sa signature.");
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        CompoundTag t = data(st);
        // A blank treaty gets no extra tooltip lines.
        if (!t.hasUUID("from")) return;
        lines.add(Component.literal("Entre " + t.getString("fromName") + " et " + t.getString("toName"))
            .withStyle(ChatFormatting.GRAY));
        lines.add(sig(t.getString("fromName"), t.getString("signFrom")));
        lines.add(sig(t.getString("toName"), t.getString("signTo")));
        // The last line turns green once "done" is set and otherwise reminds the player who may
        // sign.
        lines.add(Component.literal(t.getBoolean("done") ? "Alliance en vigueur."
            : "Clic droit pour signer (chef ou ministre).")
            .withStyle(t.getBoolean("done") ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
    }

    private static Component sig(String nation, String signer) {
        // An empty signer name marks the side as pending, shown in yellow with a box; otherwise it
        // is shown as signed, in green.
        return Component.literal((signer.isEmpty() ? "☐ " : "✔ ") + nation
            + (signer.isEmpty() ? " : à signer" : " : signé par " + signer))
            .withStyle(signer.isEmpty() ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
    }
}
