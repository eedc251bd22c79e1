/*
 * Paper treaty item that two nations sign in game, one side at a time. The two factory methods
 * write the nation ids, the display names and, for coalition treaties, a coalition id into the
 * stack's custom data. A right click on the server resolves the player's nation and rank and calls
 * sign, which hands coalition treaties to signCoalition. Signatures live in shared diplomacy or
 * coalition state and are copied onto whichever copy is used, so every copy shows the same
 * signatures. The second signature either puts the alliance in force or adds the invitee to the
 * coalition, and the tooltip reads everything from the stored tag.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.diplo.CoalitionService;
import fr.beltavan.territoires.nation.Coalitions;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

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

/**
 * Traité papier, signé depuis le jeu par le chef ou un ministre de chaque
 * nation. Une fois les deux signatures apposées, l'alliance entre en vigueur
 * dans la diplomatie classique (Diplomacy.Relation.ALLIANCE), ou la nation
 * invitée rejoint la coalition pour un traité de coalition.
 */
public class TraiteItem extends Item {

	public TraiteItem(Properties p) {
		super(p);
	}

	/** Crée un exemplaire vierge du traité entre deux nations. */
	public static ItemStack create(Nation from, Nation to) {
		// The official names are saved at creation and are not refreshed later. They serve as
		// fallbacks when a nation can no longer be found, and they fill the tooltip and the
		// refusal messages.
		ItemStack st = new ItemStack(ModRegistry.TRAITE.get());
		CompoundTag t = new CompoundTag();
		t.putUUID("from", from.id);
		t.putUUID("to", to.id);
		t.putString("fromName", from.officialName());
		t.putString("toName", to.officialName());
		st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
		// The custom name is set once here with italics turned off, so the gold title reads like a
		// normal item name.
		st.set(DataComponents.CUSTOM_NAME, Tr.c(Tr.f("Traité d'alliance : %s – %s", from.shortName(), to.shortName()))
				.withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
		return st;
	}

	/** Exemplaire vierge d'adhésion à une coalition pour un invité. */
	public static ItemStack createCoalition(Coalitions.Coalition c, Nation founder, Nation invitee) {
		ItemStack st = new ItemStack(ModRegistry.TRAITE.get());
		CompoundTag t = new CompoundTag();
		// The coalition name is stored next to the id only so the tooltip can show it; the signing
		// logic looks the coalition up by id.
		t.putUUID("coalition", c.id);
		t.putString("coalName", c.name);
		t.putUUID("from", founder.id);
		t.putUUID("to", invitee.id);
		t.putString("fromName", founder.officialName());
		t.putString("toName", invitee.officialName());
		st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
		st.set(DataComponents.CUSTOM_NAME, Tr.c(Tr.f("Traité de coalition « %s » : %s", c.name, invitee.shortName()))
				.withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
		return st;
	}

	private static CompoundTag data(ItemStack st) {
		// copyTag returns a copy, so callers that change the tag must write it back with st.set.
		// When the stack has no custom data the tag is empty, and the hasUUID("from") checks in
		// use and in the tooltip then stop early.
		CustomData cd = st.get(DataComponents.CUSTOM_DATA);
		return cd == null ? new CompoundTag() : cd.copyTag();
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack st = player.getItemInHand(hand);
		// The client returns success without doing anything, and all signing runs on the server
		// side.
		if (level.isClientSide() || !(player instanceof ServerPlayer sp))
			return InteractionResultHolder.success(st);
		CompoundTag t = data(st);
		// A treaty with no "from" id, such as one made without the factories, cannot be signed.
		if (!t.hasUUID("from"))
			return InteractionResultHolder.fail(st);
		// A concluded copy only shows a reminder on the action bar (the true argument) and does
		// not touch diplomacy again.
		if (t.getBoolean("done")) {
			sp.displayClientMessage(Tr.c(t.hasUUID("coalition")
					? "Traité signé par les deux nations : l'adhésion à la coalition est faite."
					: "Traité signé par les deux nations : l'alliance est en vigueur.")
					.withStyle(ChatFormatting.GOLD), true);
			return InteractionResultHolder.success(st);
		}

		NationData d = NationData.get(sp.getServer());
		Nation n = d.ofPlayer(sp.getUUID());
		// canSign is true only when the player belongs to a nation and holds at least the MINISTRE
		// rank in it.
		Sign r = sign(d, st, n, n != null && n.atLeast(sp.getUUID(), Rank.MINISTRE), sp.getGameProfile().getName());
		if (!r.ok()) {
			sp.sendSystemMessage(Msg.error(r.message()));
			return InteractionResultHolder.fail(st);
		}

		// Feedback in-game : avec une seule signature le message ne va qu'au
		// signataire ; la conclusion (deux signatures) est annoncée à tous.
		level.playSound(null, sp.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1f);
		// Once concluded the result goes to every online player; a single signature is confirmed
		// only to the signer.
		if (r.concluded())
			sp.getServer().getPlayerList().broadcastSystemMessage(Msg.ok(r.message()), false);
		else
			sp.sendSystemMessage(Msg.ok(r.message()));
		return InteractionResultHolder.success(st);
	}

	/** Résultat d'une tentative de signature. */
	public record Sign(boolean ok, boolean concluded, String message) {}

	/**
	 * Logique commune de signature. « side » est décidé par la nation du
	 * signataire. Les signatures déjà enregistrées sont reprises de
	 * « treatySigns » (et non du seul document), pour que tous les
	 * exemplaires portent les mêmes signatures.
	 */
	public static Sign sign(NationData d, ItemStack st, Nation n, boolean canSign, String signer) {
		// Work happens on a copy of the tag; every change below must be followed by st.set to
		// reach the item.
		CompoundTag t = data(st);
		// Traité de coalition : mêmes signatures croisées, mais le
		// côté "signTo" rejoint la coalition une fois les deux
		// signatures apposées.
		if (t.hasUUID("coalition"))
			return signCoalition(d, st, t, n, canSign, signer);
		UUID from = t.getUUID("from"), to = t.getUUID("to");
		// The side is picked by matching the signer's nation against the stored ids. For example,
		// a nation whose id equals "to" gets "signTo", and a player with no nation gets null.
		String side = n == null ? null : n.id.equals(from) ? "signFrom" : n.id.equals(to) ? "signTo" : null;
		if (side == null)
			return new Sign(false, false,
					Tr.f("Ce traité ne concerne pas votre nation. Remettez-le au chef ou à un ministre de %s.", t.getString("toName")));
		if (!canSign)
			return new Sign(false, false, "Seuls le chef et les ministres signent les traités.");

		Diplomacy dip = d.diplomacy();
		// A stored alliance means another copy already finished the treaty, so this copy is
		// refused instead of being signed a second time.
		if (dip.storedRelation(from, to) == Diplomacy.Relation.ALLIANCE)
			return new Sign(false, false, "L'alliance est déjà en vigueur : ce traité a été signé par les deux nations.");
		Diplomacy.Proposal prop = dip.proposal(from, to);
		if (prop == null || prop.type() != Diplomacy.Relation.ALLIANCE)
			return new Sign(false, false, "Ce traité n'est plus valable : la proposition d'alliance a été retirée ou refusée.");

		// signs[0] holds the "from" side and signs[1] the "to" side, matching the boolean passed
		// to setTreatySign. Overwriting the stack's values means a stale copy picks up signatures
		// made on other copies.
		String[] signs = dip.treatySigns(from, to);
		t.putString("signFrom", signs[0]);
		t.putString("signTo", signs[1]);
		// When this side has already signed, the refreshed signatures are still written back
		// before refusing, so the tooltip of this copy becomes current.
		if (!t.getString(side).isEmpty()) {
			st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
			String other = side.equals("signFrom") ? t.getString("toName") : t.getString("fromName");
			return new Sign(false, false, Tr.f(
					"Votre nation a déjà signé (%s). C'est au chef ou à un ministre de %s de signer, sur n'importe quel exemplaire.",
					t.getString(side), other));
		}
		t.putString(side, signer);
		// The signature is recorded in shared diplomacy state as well as on the stack, so it
		// counts on every copy.
		dip.setTreatySign(from, to, side.equals("signFrom"), signer);
		st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));

		if (!t.getString("signFrom").isEmpty() && !t.getString("signTo").isEmpty()) {
			// Both fields hold a signature only once each side has signed, on this copy or on any
			// other.
			dip.accept(to, from); // les deux signatures sont là : l'alliance entre en vigueur
			t.putBoolean("done", true);
			st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
			// The glint override visually marks a concluded treaty.
			st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
			d.setDirty();
			// byId may return null, for example for a nation that no longer exists, and then the
			// name saved at creation is used.
			Nation a = d.byId(from), b = d.byId(to);
			return new Sign(true, true, Tr.f("%s et %s signent un traité d'alliance (%s, %s).",
					a == null ? t.getString("fromName") : a.officialName(),
					b == null ? t.getString("toName") : b.officialName(),
					t.getString("signFrom"), t.getString("signTo")));
		}
		String other = side.equals("signFrom") ? t.getString("toName") : t.getString("fromName");
		return new Sign(true, false, Tr.f(
				"Signé au nom de %s. Au tour du chef ou d'un ministre de %s : il signe ce document ou son propre exemplaire (onglet Diplomatie › Imprimer le traité).",
				n.officialName(), other));
	}

	/**
	 * Signatures d'un exemplaire d'adhésion à coalition. "signFrom" est le
	 * fondateur (lui aussi tenu de signer), "signTo" l'invité : la conclusion
	 * le fait entrer dans la coalition via Coalitions.join.
	 */
	private static Sign signCoalition(NationData d, ItemStack st, CompoundTag t, Nation n,
									 boolean canSign, String signer) {
		UUID from = t.getUUID("from"), to = t.getUUID("to");
		var co = d.diplomacy().coalitions();
		// c is null when the coalition no longer exists; the side lookup below then matches only
		// the invitee, and the invite check refuses the treaty.
		Coalitions.Coalition c = co.byId(t.getUUID("coalition"));
		// The invitee is matched first, and the founder is read from the live coalition rather
		// than from the "from" id on the item.
		String side = n == null ? null
				: n.id.equals(to) ? "signTo"
				: (c != null && n.id.equals(c.founder)) ? "signFrom" : null;
		if (side == null)
			return new Sign(false, false,
					Tr.f("Ce traité ne concerne pas votre nation. Remettez-le au chef ou à un ministre de %s.", t.getString("toName")));
		if (!canSign)
			return new Sign(false, false, "Seuls le chef et les ministres signent les traités.");
		// Membership is checked before the invite so that a copy used after joining reports the
		// treaty as signed rather than as withdrawn.
		if (c != null && c.members.contains(to))
			return new Sign(false, false, "Cette nation est déjà membre de la coalition : ce traité a été signé.");
		if (c == null || !c.invites.containsKey(to))
			return new Sign(false, false, "Ce traité n'est plus valable : l'invitation a été retirée ou refusée, ou la coalition dissoute.");
		Nation invitee = d.byId(to);
		if (invitee == null)
			return new Sign(false, false, "Ce traité n'est plus valable.");
		// canJoin returns null when joining is allowed and otherwise returns the refusal message,
		// which is passed on unchanged.
		String block = CoalitionService.canJoin(d, c, invitee);
		if (block != null)
			return new Sign(false, false, block);

		// The invite entry stores the two signatures, founder first and invitee second, in the
		// same order setSign uses.
		String[] signs = c.invites.get(to);
		t.putString("signFrom", signs[0]);
		t.putString("signTo", signs[1]);
		if (!t.getString(side).isEmpty()) {
			st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
			String other = side.equals("signFrom") ? t.getString("toName") : t.getString("fromName");
			return new Sign(false, false, Tr.f(
					"Votre nation a déjà signé (%s). C'est au chef ou à un ministre de %s de signer, sur n'importe quel exemplaire.",
					t.getString(side), other));
		}
		t.putString(side, signer);
		// The signature is written into the coalition invite so that other copies of this
		// invitation see it.
		co.setSign(c, to, side.equals("signFrom"), signer);
		st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));

		if (!t.getString("signFrom").isEmpty() && !t.getString("signTo").isEmpty()) {
			// Joining runs only after all the checks above, including canJoin, have passed during
			// this same call.
			co.join(c, to); // les deux signatures sont là : la nation rejoint la coalition
			t.putBoolean("done", true);
			st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
			st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
			d.setDirty();
			return new Sign(true, true, Tr.f("%s rejoint la coalition « %s » (%s, %s).",
					invitee.officialName(), c.name, t.getString("signFrom"), t.getString("signTo")));
		}
		String other = side.equals("signFrom") ? t.getString("toName") : t.getString("fromName");
		return new Sign(true, false, Tr.f(
				"Signé au nom de %s. Au tour du chef ou d'un ministre de %s : il signe ce document ou son propre exemplaire (onglet Diplomatie › Coalitions).",
				n.officialName(), other));
	}

	@Override
	public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
		// The tooltip reads only the tag, so for a copy that has not been used recently it may
		// show older signatures than the shared state holds.
		CompoundTag t = data(st);
		if (!t.hasUUID("from"))
			return;
		if (t.hasUUID("coalition"))
			lines.add(Tr.c(Tr.f("Adhésion de %s à la coalition « %s »",
					t.getString("toName"), t.getString("coalName"))).withStyle(ChatFormatting.GRAY));
		else
			lines.add(Tr.c(Tr.f("Entre %s et %s", t.getString("fromName"), t.getString("toName")))
					.withStyle(ChatFormatting.GRAY));
		// The founder's or "from" nation's line comes first and the invitee's or "to" nation's
		// line second, matching signFrom and signTo.
		lines.add(sig(t.getString("fromName"), t.getString("signFrom")));
		lines.add(sig(t.getString("toName"), t.getString("signTo")));
		lines.add(Tr.c(t.getBoolean("done")
				? (t.hasUUID("coalition") ? "Adhésion faite." : "Alliance en vigueur.")
				: "Clic droit pour signer (chef ou ministre).")
				.withStyle(t.getBoolean("done") ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
	}

	/**
	 * An empty signer string means this side has not signed yet and is shown in yellow with an
	 * empty box; otherwise the signer's name is shown in green.
	 */
	private static Component sig(String nation, String signer) {
		return Tr.c(signer.isEmpty() ? Tr.f("☐ %s : à signer", nation) : Tr.f("✔ %s : signé par %s", nation, signer))
				.withStyle(signer.isEmpty() ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
	}
}
