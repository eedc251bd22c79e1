/*
 * Registers the /nation command tree with Brigadier and implements each branch as a static handler
 * that checks the caller's standing, changes the server's NationData, and reports back in chat.
 * Player handlers resolve the caller and find their nation through requireNation. They then check
 * rank, either leader-only or minister and above, hand the actual change to NationData,
 * FoundingService, StateClaims or the economy services, and notify members with broadcast. Pending
 * invitations live only in the in-memory INVITES map; invite writes to it and join consumes from
 * it. The admin branch, limited to permission level 2, edits any nation by country id, reaches
 * offline players through profiles and stored names, and uses detach and tell to move and notify
 * them. Every handler returns 1 on success and 0 after sending a failure message.
 */
package fr.beltavan.territoires.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.commerce.WorldMarket;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.event.CapitalTeleport;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.event.ProtectionEvents;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.map.BlueMapHook;
import fr.beltavan.territoires.nation.ClaimResult;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.network.NationViewService;
import fr.beltavan.territoires.network.PaxNetwork;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.research.ResearchTree;
import fr.beltavan.territoires.util.Msg;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class NationCommands {

	/**
	 * Never instantiated: every member is static.
	 */
	private NationCommands() {
	}

	/** Invitations en attente : joueur &rarr; nation. */
	private static final Map<UUID, UUID> INVITES = new HashMap<>();

	/** Invitation en attente d'un joueur (ou null). */
	public static UUID inviteFor(UUID player) {
		// Returns the nation id stored by invite, or null when none is pending; a player maps to
		// at most one nation because a later invite overwrites the earlier one.
		return INVITES.get(player);
	}

	/** Retire l'invitation d'un joueur. */
	public static void clearInvite(UUID player) {
		// Removing an absent key does nothing, so this can be called whether or not an invite
		// exists.
		INVITES.remove(player);
	}

	/**
	 * Offers every country id from the registry, including ones no nation plays yet, which is what
	 * creer needs.
	 */
	private static final SuggestionProvider<CommandSourceStack> COUNTRIES = (ctx, b) ->
			SharedSuggestionProvider.suggest(CountryRegistry.ids(), b);

	/**
	 * Offers the country ids of nations that already exist; the handlers using it look nations up
	 * with byCountry, so a nation is addressed by its country id, not its internal id.
	 */
	private static final SuggestionProvider<CommandSourceStack> NATIONS = (ctx, b) ->
			SharedSuggestionProvider.suggest(
					NationData.get(ctx.getSource().getServer()).all().stream()
							.map(n -> n.countryId), b);

	/**
	 * Offers the id of each RegimeType constant; create and adminRegime map the typed word back
	 * with RegimeType.byId.
	 */
	private static final SuggestionProvider<CommandSourceStack> REGIMES = (ctx, b) ->
			SharedSuggestionProvider.suggest(Arrays.stream(RegimeType.values())
					.map(r -> r.id), b);

	public static void register(CommandDispatcher<CommandSourceStack> d) {
		// Optional trailing arguments are written as a node that executes on its own plus a child
		// that executes with the extra value. Under rang, membre is an alias of citoyen, and both
		// demote. Etat numbers have a minimum of 1, so claimHere can use -1 to mean the chunk
		// under the player. The admin subtree is gated once by requires, which also hides it from
		// suggestions below level 2.
		d.register(Commands.literal("nation")
				.executes(c -> {
					// Bare /nation opens the nation view for the caller; getPlayerOrException
					// makes it fail for non-player sources such as the console.
					NationViewService.send(c.getSource().getPlayerOrException(), 0, true, "", false);
					return 1;
				})
				.then(Commands.literal("creer")
						.then(Commands.argument("pays", StringArgumentType.word())
								.suggests(COUNTRIES)
								.executes(c -> create(c, null))
								.then(Commands.argument("regime", StringArgumentType.word())
										.suggests(REGIMES)
										.executes(c -> create(c, StringArgumentType.getString(c, "regime"))))))
				.then(Commands.literal("capitale")
						.executes(NationCommands::toCapital))
				.then(Commands.literal("spawn")
						.executes(NationCommands::setSpawn)
						.then(Commands.literal("reinitialiser")
								.executes(NationCommands::resetSpawn)))
				.then(Commands.literal("inviter")
						.then(Commands.argument("joueur", EntityArgument.player())
								.executes(NationCommands::invite)))
				.then(Commands.literal("rejoindre")
						.then(Commands.argument("pays", StringArgumentType.word())
								.suggests(NATIONS)
								.executes(NationCommands::join)))
				.then(Commands.literal("quitter").executes(NationCommands::leave))
				.then(Commands.literal("exclure")
						.then(Commands.argument("joueur", EntityArgument.player())
								.executes(NationCommands::kick)))
				.then(Commands.literal("chef")
						.then(Commands.argument("joueur", EntityArgument.player())
								.executes(NationCommands::transfer)))
				.then(Commands.literal("rang")
						.then(Commands.argument("joueur", EntityArgument.player())
								.then(Commands.literal("ministre").executes(c -> setRank(c, true)))
								.then(Commands.literal("citoyen").executes(c -> setRank(c, false)))
								.then(Commands.literal("membre").executes(c -> setRank(c, false)))))
				.then(Commands.literal("revendiquer")
						.executes(c -> claimHere(c, true, -1))
						.then(Commands.argument("etat", IntegerArgumentType.integer(1))
								.executes(c -> claimHere(c, true, IntegerArgumentType.getInteger(c, "etat")))))
				.then(Commands.literal("abandonner")
						.executes(c -> claimHere(c, false, -1))
						.then(Commands.argument("etat", IntegerArgumentType.integer(1))
								.executes(c -> claimHere(c, false, IntegerArgumentType.getInteger(c, "etat")))))
				.then(Commands.literal("carte")
						.executes(NationCommands::map))
				.then(Commands.literal("info")
						.executes(c -> info(c, null))
						.then(Commands.argument("pays", StringArgumentType.word())
								.suggests(NATIONS)
								.executes(c -> info(c, StringArgumentType.getString(c, "pays")))))
				.then(Commands.literal("liste").executes(NationCommands::list))
				.then(Commands.literal("pays").executes(NationCommands::countries))
				.then(Commands.literal("dissoudre").executes(NationCommands::disband))
				.then(Commands.literal("admin")
						.requires(s -> s.hasPermission(2))
						.then(Commands.literal("regime")
								.then(Commands.argument("pays", StringArgumentType.word())
										.suggests(NATIONS)
										.then(Commands.argument("regime", StringArgumentType.word())
												.suggests(REGIMES)
												.executes(NationCommands::adminRegime))))
						.then(Commands.literal("dissoudre")
								.then(Commands.argument("pays", StringArgumentType.word())
										.suggests(NATIONS)
										.executes(NationCommands::adminDisband)))
						.then(Commands.literal("contournement").executes(NationCommands::adminBypass))
						.then(Commands.literal("focus")
								.then(Commands.argument("pays", StringArgumentType.word())
										.suggests(NATIONS)
										.executes(NationCommands::adminFinishFocus)))
						.then(Commands.literal("pp")
								.then(Commands.argument("pays", StringArgumentType.word())
										.suggests(NATIONS)
										.then(Commands.argument("valeur", IntegerArgumentType.integer(0, 100000))
												.executes(NationCommands::adminPp))))
						.then(Commands.literal("saison")
								.then(Commands.argument("jours", IntegerArgumentType.integer(0, 3650))
										.executes(NationCommands::adminSeason)))
						.then(Commands.literal("recherche")
								.then(Commands.argument("pays", StringArgumentType.word())
										.suggests(NATIONS)
										.executes(NationCommands::adminFinishResearch)))
						.then(Commands.literal("tresor")
								.then(Commands.argument("pays", StringArgumentType.word())
										.suggests(NATIONS)
										.then(Commands.argument("montant", IntegerArgumentType.integer(-1000000000, 1000000000))
												.executes(NationCommands::adminTreasury))))
						.then(Commands.literal("compte")
								.then(Commands.argument("joueur", EntityArgument.player())
										.then(Commands.argument("montant", IntegerArgumentType.integer(-1000000000, 1000000000))
												.executes(NationCommands::adminAccount))))
						.then(Commands.literal("etat")
								.then(Commands.literal("donner")
										.then(Commands.argument("pays", StringArgumentType.word())
												.suggests(NATIONS)
												.executes(c -> adminState(c, true))))
								.then(Commands.literal("liberer").executes(c -> adminState(c, false))))
						.then(Commands.literal("marche")
								.then(Commands.literal("reinitialiser").executes(NationCommands::adminMarket)))
						.then(Commands.literal("cartes").executes(NationCommands::adminMaps))
						.then(Commands.literal("ajouter")
								.then(Commands.argument("joueur", GameProfileArgument.gameProfile())
										.then(Commands.argument("pays", StringArgumentType.word())
												.suggests(NATIONS)
												.executes(c -> adminAdd(c, false))
												.then(Commands.literal("citoyen").executes(c -> adminAdd(c, false)))
												.then(Commands.literal("ministre").executes(c -> adminAdd(c, true))))))
						.then(Commands.literal("retirer")
								.then(Commands.argument("joueur", GameProfileArgument.gameProfile())
										.executes(NationCommands::adminRemove)))
						.then(Commands.literal("chef")
								.then(Commands.argument("pays", StringArgumentType.word())
										.suggests(NATIONS)
										.then(Commands.argument("joueur", GameProfileArgument.gameProfile())
												.executes(NationCommands::adminLeader))))));
	}

	/**
	 * Looks the data up from the source's server on each call instead of caching it.
	 */
	private static NationData data(CommandContext<CommandSourceStack> c) {
		return NationData.get(c.getSource().getServer());
	}

	/**
	 * Sends the text as a failure and returns 0, Brigadier's result for a command that did
	 * nothing, so handlers can return it directly.
	 */
	private static int fail(CommandContext<CommandSourceStack> c, String text) {
		c.getSource().sendFailure(Msg.error(text));
		return 0;
	}

	private static int ok(CommandContext<CommandSourceStack> c, Component msg) {
		// sendSuccess takes a supplier; false keeps the message from being echoed to other
		// operators.
		c.getSource().sendSuccess(() -> msg, false);
		return 1;
	}

	/** La nation du joueur, ou {@code null} (message d'erreur envoy&eacute;). */
	private static Nation requireNation(CommandContext<CommandSourceStack> c, ServerPlayer p) {
		// Sends the error itself, so a caller only has to return 0 when it gets null.
		Nation n = data(c).ofPlayer(p.getUUID());
		if (n == null) fail(c, "Vous n'appartenez à aucune nation.");
		return n;
	}

	/** Les ministres &eacute;ditent les claims ; les membres aussi si la configuration le permet. */
	public static boolean canEditClaims(Nation n, UUID player) {
		// A minister or higher qualifies in every case; with MEMBERS_CAN_CLAIM enabled, any member
		// qualifies as well.
		return n.atLeast(player, Rank.MINISTRE)
				|| (Config.get(Config.MEMBERS_CAN_CLAIM) && n.isMember(player));
	}

	private static void broadcast(Nation n, MinecraftServer server, Component msg) {
		// Only online members receive the message; offline ones are skipped rather than mailed,
		// unlike tell.
		for (UUID m : n.members.keySet()) {
			ServerPlayer p = server.getPlayerList().getPlayer(m);
			if (p != null) p.sendSystemMessage(msg);
		}
	}

	private static int create(CommandContext<CommandSourceStack> c, String regimeId)
			throws CommandSyntaxException {
		// Fails for non-player sources before any argument is read.
		ServerPlayer p = c.getSource().getPlayerOrException();
		String id = StringArgumentType.getString(c, "pays");
		RegimeType regime = null;
		// regimeId is null when the optional regime word was omitted, and the null regime is
		// passed to FoundingService unchanged.
		if (regimeId != null) {
			regime = RegimeType.byId(regimeId);
			if (regime == null)
				return fail(c, "Régime inconnu : " + "democratie, communisme, monarchie ou empire.");
		}
		// FoundingService does the validation and the founding; a non-null error is shown as the
		// failure text, and the nation is not read.
		FoundingService.Result r = FoundingService.found(p, id, regime, System.currentTimeMillis());
		if (r.error() != null) return fail(c, r.error());
		Nation n = r.nation();
		// The founding is announced to the whole server, not only the founder, with the official
		// name in the nation's color.
		c.getSource().getServer().getPlayerList().broadcastSystemMessage(
				Msg.info("Une nouvelle nation est née : ").copy()
						.append(Msg.colored(n.officialName(), n.color())), false);
		return ok(c, Msg.ok("Vous dirigez " + n.officialName()
				+ " depuis sa capitale. Votre territoire de départ est revendiqué."));
	}

	private static int toCapital(CommandContext<CommandSourceStack> c)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		// start returns an error text or null; on success this handler sends no message of its
		// own.
		String err = CapitalTeleport.start(p, n);
		return err != null ? fail(c, err) : 1;
	}

	/** D&eacute;place le spawn national &agrave; la position du joueur (chef / ministre). */
	private static int setSpawn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		// The checks run in this order: rank, dimension, ownership of the current chunk, then
		// standing on the ground; the first one that fails decides the message.
		if (!n.atLeast(p.getUUID(), Rank.MINISTRE))
			return fail(c, "Seuls le chef et les ministres peuvent déplacer le spawn national.");
		if (p.level().dimension() != Level.OVERWORLD)
			return fail(c, "Le spawn national doit être dans le monde principal.");
		// à placer sur son territoire
		Nation owner = data(c).ownerAt(p.chunkPosition());
		// Compares by id, so a chunk owned by any other nation, or by none, is refused.
		if (owner == null || !owner.id.equals(n.id))
			return fail(c, "Placez-vous sur le territoire de votre nation.");
		if (!p.onGround())
			return fail(c, "Tenez-vous sur le sol.");
		// The player's block position becomes the spawn, and setDirty marks the data so the change
		// is saved.
		n.hasSpawn = true;
		n.spawnX = p.getBlockX();
		n.spawnY = p.getBlockY();
		n.spawnZ = p.getBlockZ();
		data(c).setDirty();
		String where = n.spawnX + " " + n.spawnY + " " + n.spawnZ;
		// Other online members are told who moved the spawn; the mover gets the success reply
		// instead, which is why the ms != p test is there.
		for (UUID m : n.members.keySet()) {
			ServerPlayer ms = c.getSource().getServer().getPlayerList().getPlayer(m);
			if (ms != null && ms != p)
				ms.sendSystemMessage(Msg.info(
						p.getGameProfile().getName() + " a déplacé le spawn national (" + where + ")."));
		}
		return ok(c, Msg.ok("Spawn national fixé ici (" + where
				+ ") : réapparition sans lit et /nation capitale y mènent."));
	}

	/** Remet le spawn national au chef-lieu de l'&Eacute;tat-capitale. */
	private static int resetSpawn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		if (!n.atLeast(p.getUUID(), Rank.MINISTRE))
			return fail(c, "Seuls le chef et les ministres peuvent déplacer le spawn national.");
		// Only the flag is cleared; spawnX, spawnY and spawnZ keep their old values until the next
		// setSpawn overwrites them.
		n.hasSpawn = false;
		data(c).setDirty();
		return ok(c, Msg.ok("Spawn national remis au chef-lieu de l'État-capitale."));
	}

	private static int invite(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// The target must be online, because EntityArgument resolves live players only.
		ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		if (!n.atLeast(p.getUUID(), Rank.MINISTRE))
			return fail(c, "Seuls le chef et les ministres peuvent inviter.");
		// Refuses a target who is already in any nation, including the inviter's own.
		if (data(c).ofPlayer(target.getUUID()) != null)
			return fail(c, target.getGameProfile().getName() + " est déjà dans une nation.");
		// A later invite to the same player replaces this one, whichever nation sends it.
		INVITES.put(target.getUUID(), n.id);
		// non persistant : l'invitation vit tant que le serveur tourne
		target.sendSystemMessage(Msg.info("Vous êtes invité à rejoindre ").copy()
				.append(Msg.colored(n.officialName(), n.color()))
				.append(Component.literal(". Tapez /nation rejoindre "
						+ n.countryId).withStyle(ChatFormatting.GRAY)));
		return ok(c, Msg.ok("Invitation envoyée à " + target.getGameProfile().getName() + "."));
	}

	private static int join(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		NationData d = data(c);
		// The argument is a country id, matched with byCountry.
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		if (d.ofPlayer(p.getUUID()) != null) return fail(c, "Vous êtes déjà dans une nation.");
		// equals is called on n.id, so a missing invite, which is null, simply fails the check.
		if (!n.id.equals(INVITES.get(p.getUUID())))
			return fail(c, "Vous n'avez pas d'invitation de cette nation.");
		// The invite is consumed before joining, so it cannot be used twice.
		INVITES.remove(p.getUUID());
		d.addMember(n, p.getUUID(), p.getGameProfile().getName());
		// Broadcast after addMember, so the newcomer is among the recipients.
		broadcast(n, c.getSource().getServer(),
				Msg.ok(p.getGameProfile().getName() + " a rejoint "
						+ n.officialName() + "."));
		// le nouveau membre est envoyé à la capitale
		FoundingService.goToCapital(p, n);
		return 1;
	}

	private static int leave(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		NationData d = data(c);
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		// Read before removeMember, because the removal may dissolve the nation.
		String name = n.officialName();
		// The returned flag is treated as the nation no longer existing; in that case nothing is
		// broadcast and only the leaver is told.
		boolean dissolved = d.removeMember(n, p.getUUID());
		if (dissolved)
			return ok(c, Msg.info("Vous avez quitté " + name
					+ ", qui est dissoute : ses territoires sont libres."));
		// Goes to the remaining members; leaderName is read after the removal, so it shows who
		// leads now.
		broadcast(n, c.getSource().getServer(), Msg.info(
				p.getGameProfile().getName() + " a quitté la nation. Chef : " + n.leaderName() + "."));
		return ok(c, Msg.info("Vous avez quitté " + name + "."));
	}

	private static int kick(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		// Only the leader may kick; ministers cannot.
		if (!n.leader.equals(p.getUUID())) return fail(c, "Seul le chef peut exclure.");
		// Kicking oneself is refused and redirected to quitter, which handles leaving and
		// dissolution.
		if (target.getUUID().equals(p.getUUID())) return fail(c, "Utilisez /nation quitter.");
		if (!n.isMember(target.getUUID())) return fail(c, "Ce joueur n'est pas dans votre nation.");
		// The target differs from the leader, so the leader is still a member after the removal;
		// the returned flag is not used.
		data(c).removeMember(n, target.getUUID());
		// The kicked player is told directly, since the argument required them to be online.
		target.sendSystemMessage(Msg.error("Vous avez été exclu de " + n.officialName() + "."));
		return ok(c, Msg.ok(target.getGameProfile().getName() + " a été exclu."));
	}

	private static int transfer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		// Only the leader can hand over leadership.
		if (!n.leader.equals(p.getUUID()))
			return fail(c, "Seul le chef peut transmettre la direction.");
		if (!n.isMember(target.getUUID()))
			return fail(c, "Ce joueur n'est pas dans votre nation.");
		// setLeader makes the change, then every online member is told, including the new leader.
		data(c).setLeader(n, target.getUUID());
		broadcast(n, c.getSource().getServer(), Msg.ok(
				target.getGameProfile().getName() + " dirige désormais " + n.officialName() + "."));
		return 1;
	}

	/**
	 * Revendique ({@code claim}) ou abandonne un &Eacute;tat : celui du chunk du joueur si
	 * {@code stateId} est n&eacute;gatif, sinon le num&eacute;ro indiqu&eacute;. La r&egrave;gle
	 * elle-m&ecirc;me est dans {@link StateClaims}.
	 */
	private static int claimHere(CommandContext<CommandSourceStack> c, boolean claim, int stateId)
			throws CommandSyntaxException {
		// A negative stateId means the State under the player, resolved here; explicit numbers
		// come from an argument with a minimum of 1, so the two cases cannot collide.
		ServerPlayer p = c.getSource().getPlayerOrException();

		if (stateId < 0) {
			// The location checks apply only when resolving from the chunk; an explicit number
			// skips them and goes straight to StateClaims.
			if (p.level().dimension() != Level.OVERWORLD)
				return fail(c, ClaimResult.WRONG_DIMENSION.message);
			if (!Etats.estCharge())
				return fail(c, ClaimResult.NO_GRID.message);
			stateId = Etats.get().idDuChunk(p.chunkPosition());
			// idDuChunk returning 0 is handled as sea, leaving no State to act on.
			if (stateId == 0)
				return fail(c, ClaimResult.SEA.message);
		}

		// StateClaims.act applies the rule for both claiming and abandoning, and its outcome
		// carries the message for either result.
		StateClaims.Outcome r = StateClaims.act(p, stateId, claim);
		return r.ok() ? ok(c, Msg.ok(r.message())) : fail(c, r.message());
	}

	/** Envoie la carte au joueur, centrée sur son chunk. */
	private static int map(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// Chunk coordinates, not block coordinates, are sent as the map centre.
		ChunkPos pos = p.chunkPosition();
		PaxNetwork.sendMap(p, pos.x, pos.z);
		return 1;
	}

	private static int info(CommandContext<CommandSourceStack> c, String countryId)
			throws CommandSyntaxException {
		NationData d = data(c);
		Nation n;
		// Without an argument the caller's own nation is shown, which needs a player source; with
		// one, any nation is found by country id, so the console can use it too.
		if (countryId == null) {
			n = requireNation(c, c.getSource().getPlayerOrException());
			if (n == null) return 0;
		} else {
			n = d.byCountry(countryId);
			if (n == null) return fail(c, "Cette nation n'existe pas.");
		}
		// updatePp is called with the current time before pp is read for display.
		n.updatePp(System.currentTimeMillis());
		// Builds one multi-line component: the name in bold and in the nation's color, then grey
		// lines. The plural États is used only for more than one State, so zero shows État. pp is
		// truncated to an int, and the hourly rate is formatted with Locale.ROOT to one decimal;
		// for example, 1.25 prints as 1.3.
		MutableComponent m = Component.empty()
				.append(Msg.colored("■ " + n.officialName(), n.color()).copy()
						.withStyle(ChatFormatting.BOLD))
				.append(Component.literal("\n Régime : " + n.regime.label).withStyle(ChatFormatting.GRAY))
				.append(Component.literal("\n Chef : " + n.leaderName()).withStyle(ChatFormatting.GRAY))
				.append(Component.literal("\n Membres (" + n.members.size() + ") : "
						+ String.join(", ", n.members.values())).withStyle(ChatFormatting.GRAY))
				.append(Component.literal("\n Territoire : " + n.states.size()
						+ (n.states.size() > 1 ? " États" : " État") + ", dont "
						+ NationData.foreignStates(n) + " / " + d.maxStates(n)
						+ " étrangers (" + n.claims.size() + " chunks)")
						.withStyle(ChatFormatting.GRAY))
				.append(Component.literal("\n Puissance politique : " + (int) n.pp
						+ " (+" + String.format(Locale.ROOT, "%.1f", n.ppRate()) + "/h)")
						.withStyle(ChatFormatting.GRAY));
		// An empty currentFocus means none is running; otherwise its display name comes from the
		// country's focus tree.
		if (!n.currentFocus.isEmpty()) {
			m.append(Component.literal("\n Focus en cours : "
					+ FocusRegistry.treeFor(n.countryId).nameOf(n.currentFocus))
					.withStyle(ChatFormatting.GRAY));
		}
		// The capital line is shown only when hasCapital is set; capitalPos gives the block, and
		// StateClaims gives the State name.
		if (n.hasCapital) {
			BlockPos cp = FoundingService.capitalPos(n);
			m.append(Component.literal("\n Capitale : " + StateClaims.stateName(n.capitalState)
					+ " · X " + cp.getX() + " · Z " + cp.getZ()).withStyle(ChatFormatting.GRAY));
		}
		return ok(c, m);
	}

	private static int list(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		// With no nations, a hint is shown instead of an empty header.
		if (d.all().isEmpty())
			return ok(c, Msg.info("Aucune nation pour l'instant. Créez-en une avec /nation creer <pays>."));
		MutableComponent m = Component.literal("Nations (" + d.all().size() + ") :")
				.withStyle(ChatFormatting.GOLD);
		// One line per nation, in the order all() returns them.
		for (Nation n : d.all()) {
			m.append(Component.literal("\n ")).append(Msg.colored("■ " + n.officialName(), n.color()))
					.append(Component.literal(" · " + n.regime.label
							+ " · " + n.members.size() + " membres"
							+ " · " + n.states.size() + (n.states.size() > 1 ? " États" : " État"))
							.withStyle(ChatFormatting.GRAY));
		}
		return ok(c, m);
	}

	private static int countries(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		MutableComponent m = Component.literal("Pays jouables :").withStyle(ChatFormatting.GOLD);
		// Lists every registered country, free or not, colored by its default regime because a
		// free country has no nation color; taken countries show the leader of the nation playing
		// them.
		for (CountryDef cd : CountryRegistry.all()) {
			Nation n = d.byCountry(cd.id());
			m.append(Component.literal("\n ")).append(Msg.colored("■ " + cd.name(),
					cd.regime(cd.defaultRegime()).color()))
					.append(Component.literal(" (" + cd.id() + ") "
							+ (n == null ? "· libre" : "· jouée par " + n.leaderName()))
							.withStyle(ChatFormatting.GRAY));
		}
		return ok(c, m);
	}

	private static int disband(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		// Only the leader may dissolve; ministers get the error.
		if (!n.leader.equals(p.getUUID()))
			return fail(c, "Seul le chef peut dissoudre la nation.");
		String name = n.officialName();
		// Broadcast before disband, while the member list still holds everyone.
		broadcast(n, c.getSource().getServer(), Msg.error(name + " a été dissoute par son chef."));
		data(c).disband(n);
		// No separate reply is sent; the leader, being an online member, receives the broadcast.
		return 1;
	}

	private static int setRank(CommandContext<CommandSourceStack> c, boolean minister)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
		Nation n = requireNation(c, p);
		if (n == null) return 0;
		// Only the leader names ministers.
		if (!n.leader.equals(p.getUUID())) return fail(c, "Seul le chef peut nommer les ministres.");
		// The leader is refused as a target, so the leader's rank cannot change this way; the
		// target must also be a member.
		if (!n.isMember(target.getUUID()) || target.getUUID().equals(n.leader))
			return fail(c, "Ce joueur n'est pas un membre de votre nation.");
		// minister is false for both citoyen and membre, which are aliases.
		data(c).setMinister(n, target.getUUID(), minister);
		broadcast(n, c.getSource().getServer(), Msg.ok(target.getGameProfile().getName()
				+ (minister ? " est nommé ministre." : " redevient citoyen.")));
		return 1;
	}

	// --- admin (opérateurs niveau 2) ---

	private static int adminFinishFocus(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		// forceComplete returns the finished focus, or null when none was running; only a non-null
		// result is announced to the server.
		FocusDef f = FocusService.forceComplete(d, n, FocusRegistry.treeFor(n.countryId));
		if (f == null) return fail(c, "Aucun focus en cours.");
		NationTicker.announceFocus(c.getSource().getServer(), n, f);
		return ok(c, Msg.ok("Focus terminé : " + f.name()));
	}

	private static int adminSeason(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		// days is limited to 0..3650 by the argument.
		int days = IntegerArgumentType.getInteger(c, "jours");
		long now = System.currentTimeMillis();
		// On crédite d'abord l'avancement accumulé, puis on recale le début.
		for (Nation n : d.all())
			ResearchService.tick(d, n, ResearchRegistry.treeFor(n.countryId), now);
		// The multiplication is done in long because int arithmetic would overflow at 3650 days
		// (315,360,000,000 ms). For example, days = 2 sets the start 172,800,000 ms before now.
		d.setSeasonStart(now - days * 86_400_000L);
		return ok(c, Msg.ok("Saison : jour " + days + "."));
	}

	private static int adminFinishResearch(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		// The tree is fetched once and reused for every lookup and for both ticks.
		ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
		long now = System.currentTimeMillis();
		// A first tick brings the slots up to date with now before deciding whether any research
		// is running.
		ResearchService.tick(d, n, tree, now);
		if (n.researchSlots.isEmpty()) return fail(c, "Aucune recherche en cours.");
		// Each running research gets its progress set one above the total cost computed at now;
		// for example, a cost of 500 becomes 501.0. Ids missing from the tree are skipped.
		for (String id : n.researchSlots) {
			ResearchDef t = tree.get(id);
			if (t != null)
				n.researchProgress.put(id, ResearchService.cost(d, n, t, now).total() + 1.0);
		}
		n.researchUpdatedAt = now - 1; // force le crédit immédiat
		// The second tick returns the research it completed, and each one is announced to the
		// server.
		for (ResearchDef t : ResearchService.tick(d, n, tree, now))
			NationTicker.announceResearch(c.getSource().getServer(), n, t);
		return ok(c, Msg.ok("Recherches terminées pour " + n.officialName() + "."));
	}

	private static int adminPp(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		// pp is brought up to date with the current time before being replaced, as info does
		// before reading it.
		n.updatePp(System.currentTimeMillis());
		// Overwrites rather than adds; the argument bounds keep the value within 0..100000.
		n.pp = IntegerArgumentType.getInteger(c, "valeur");
		d.setDirty();
		return ok(c, Msg.ok("Puissance politique de " + n.officialName() + " : " + (int) n.pp));
	}

	/**
	 * R&eacute;sout le pseudo et v&eacute;rifie que le joueur est connu : connect&eacute;, nom
	 * enregistr&eacute; ou membre d'une nation. Renvoie {@code null} sinon.
	 */
	private static GameProfile profile(CommandContext<CommandSourceStack> c) {
		try {
			// When the argument matches several profiles, only the first is used.
			Collection<GameProfile> all = GameProfileArgument.getGameProfiles(c, "joueur");
			if (all.isEmpty()) return null;
			GameProfile gp = all.iterator().next();
			NationData d = data(c);
			// A player counts as known if online, present in playerNames, or in a nation;
			// otherwise null is returned and callers stop before touching any nation.
			boolean known = c.getSource().getServer().getPlayerList().getPlayer(gp.getId()) != null
					|| d.playerNames.containsKey(gp.getId())
					|| d.ofPlayer(gp.getId()) != null;
			return known ? gp : null;
		} catch (CommandSyntaxException e) {
			// A parse failure becomes null too, so callers show one not-found message for both
			// cases.
			return null;
		}
	}

	/** Livre un message &agrave; un joueur : imm&eacute;diatement s'il est l&agrave;, sinon par courrier. */
	private static void tell(CommandContext<CommandSourceStack> c, UUID u, Component msg) {
		// Online players get the component with its styling; offline ones get only its plain text
		// through mail.
		ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(u);
		if (p != null) p.sendSystemMessage(msg);
		else data(c).mail(u, msg.getString());
	}

	/**
	 * Retire le joueur de sa nation actuelle si ce n'est pas {@code keep}. Renvoie une phrase
	 * (pr&eacute;c&eacute;d&eacute;e d'un espace) d&eacute;crivant ce qui s'est pass&eacute;, ou une
	 * cha&icirc;ne vide si rien n'a chang&eacute;.
	 */
	private static String detach(CommandContext<CommandSourceStack> c, NationData d,
			UUID u, String name, Nation keep) {
		// old == keep compares references: a player already in keep is left as is and the empty
		// string is returned, while with keep null any current nation is left.
		Nation old = d.ofPlayer(u);
		if (old == null || old == keep) return "";
		String oldName = old.officialName();
		// Read before removeMember, because the leadership may change with the removal; the
		// messages then use leaderName as the new leader.
		boolean wasLeader = old.leader.equals(u);
		boolean dissolved = d.removeMember(old, u);
		// A dissolved nation gets no broadcast; the returned sentence reports the dissolution
		// instead.
		if (dissolved)
			return " " + oldName + ", dont il était le seul membre, est dissoute.";
		broadcast(old, c.getSource().getServer(), Msg.info(name
				+ " a quitté la nation (décision d'un administrateur)."
				+ (wasLeader ? " Chef : " + old.leaderName() + "." : "")));
		// For example, a leader leaving X gives " Il a quitté X (nouveau chef : Y).", with a
		// leading space so it can be appended to the admin's reply.
		return " Il a quitté " + oldName
				+ (wasLeader ? " (nouveau chef : " + old.leaderName() + ")" : "") + ".";
	}

	private static int adminAdd(CommandContext<CommandSourceStack> c, boolean minister) {
		// profile returns null both for unparsable names and for players the server has never
		// recorded.
		GameProfile gp = profile(c);
		if (gp == null)
			return fail(c, "Joueur introuvable (il doit s'être déjà connecté au serveur).");
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		UUID u = gp.getId();
		String name = gp.getName();
		// Retire le joueur de son ancienne nation ; le bilan est ajouté au message de l'admin.
		String info = detach(c, d, u, name, n);
		// detach skipped the target nation, so an existing member is not added again and no join
		// is broadcast; the command then only changes the rank.
		if (!n.isMember(u)) {
			d.addMember(n, u, name);
			broadcast(n, c.getSource().getServer(),
					Msg.ok(name + " a rejoint " + n.officialName() + "."));
		}
		// The leader's rank is left alone; for everyone else the ministers set is edited directly.
		if (!n.leader.equals(u)) {
			if (minister) {
				n.ministers.add(u);
			} else {
				n.ministers.remove(u);
			}
		}
		// Needed because ministers was changed directly rather than through a NationData method.
		d.setDirty();
		// Prévient le joueur de sa nouvelle affectation.
		tell(c, u, Msg.ok("Un administrateur vous a placé dans "
				+ n.officialName()
				+ (n.leader.equals(u) ? " (chef)."
						: minister ? " comme ministre." : " comme citoyen.")
				+ " Touche N pour ouvrir votre nation, /nation capitale pour rejoindre la capitale."));
		// The role shown is chef whenever the player already led this nation, whatever rank was
		// asked for; info holds detach's summary or nothing.
		return ok(c, Msg.ok(name + " est maintenant "
				+ (n.leader.equals(u) ? "chef" : minister ? "ministre" : "citoyen")
				+ " de " + n.officialName() + "." + info));
	}

	/** Retire un pseudo (m&ecirc;me hors-ligne) de sa nation. */
	private static int adminRemove(CommandContext<CommandSourceStack> c) {
		GameProfile gp = profile(c);
		if (gp == null)
			return fail(c, "Joueur introuvable (il doit s'être déjà connecté au serveur).");
		NationData d = data(c);
		// Fails early when the player has no nation, so detach below always removes someone.
		Nation old = d.ofPlayer(gp.getId());
		if (old == null)
			return fail(c, gp.getName() + " n'est dans aucune nation.");
		// The name is read before detach, because the nation may be dissolved.
		String oldName = old.officialName();
		String info = detach(c, d, gp.getId(), gp.getName(), null);
		// Prévient le joueur retiré.
		tell(c, gp.getId(), Msg.error("Un administrateur vous a retiré de " + oldName + "."));
		// The admin's extra sentence is chosen by searching detach's text for "dissoute" and
		// "nouveau chef", so any change to detach's wording must keep those words.
		String extra = info.contains("dissoute")
				? " " + oldName + ", dont il était le seul membre, est dissoute."
				: info.contains("nouveau chef") ? " Nouveau chef : " + old.leaderName() + "."
				: "";
		return ok(c, Msg.ok(gp.getName() + " ne fait plus partie de " + oldName + "." + extra));
	}

	/** Nomme un pseudo chef d'une nation (l'ancien chef devient ministre). */
	private static int adminLeader(CommandContext<CommandSourceStack> c) {
		GameProfile gp = profile(c);
		if (gp == null)
			return fail(c, "Joueur introuvable (il doit s'être déjà connecté au serveur).");
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		UUID u = gp.getId();
		// Refused up front, so the announcement never says a leader replaced themselves.
		if (n.leader.equals(u))
			return fail(c, gp.getName() + " dirige déjà " + n.officialName() + ".");
		// Quitter l'ancienne avant de changer la direction : on garde ainsi un chef réellement membre.
		String info = detach(c, d, u, gp.getName(), n);
		// After detach the player is either already in n or in no nation, so addMember is needed
		// only in the second case.
		if (!n.isMember(u)) d.addMember(n, u, gp.getName());
		// Read before setLeader, so the messages name the previous leader.
		String before = n.leaderName();
		d.setLeader(n, u);
		broadcast(n, c.getSource().getServer(), Msg.ok(gp.getName() + " dirige désormais "
				+ n.officialName() + " (décision d'un administrateur). " + before + " devient ministre."));
		tell(c, u, Msg.ok("Un administrateur vous a nommé chef de " + n.officialName() + "."));
		return ok(c, Msg.ok(gp.getName() + " est le nouveau chef de " + n.officialName()
				+ " ; " + before + " devient ministre." + info));
	}

	private static int adminTreasury(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		long now = System.currentTimeMillis();
		// Money.settle runs with the current time before the amount is added to treasury.
		Money.settle(n, now);
		// montant may be negative, within plus or minus 1,000,000,000, and is added rather than
		// assigned.
		n.treasury += IntegerArgumentType.getInteger(c, "montant");
		d.setDirty();
		return ok(c, Msg.ok("Trésor de " + n.officialName() + " : "
				+ Money.fmt(n.treasury)));
	}

	private static int adminAccount(CommandContext<CommandSourceStack> c) {
		try {
			// The target must be online; an unresolved player ends in the catch with a generic
			// message.
			ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
			NationData d = data(c);
			// The signed amount is passed to Wallet.credit as is, and the reply shows the balance
			// read back afterwards.
			Wallet.credit(d, p.getUUID(),
					IntegerArgumentType.getInteger(c, "montant"));
			return ok(c, Msg.ok("Compte de " + p.getGameProfile().getName() + " : "
					+ Money.fmt(
							Wallet.balance(d, p.getUUID()))));
		} catch (CommandSyntaxException ex) {
			return fail(c, "Joueur introuvable.");
		}
	}

	/** Donne &agrave; une nation (ou lib&egrave;re) l'&Eacute;tat situ&eacute; sous l'admin. */
	private static int adminState(CommandContext<CommandSourceStack> c, boolean give) {
		NationData d = data(c);
		if (!Etats.estCharge()) return fail(c, "Grille des États non chargée.");
		// The position comes from the command source, so non-player sources work too. For example,
		// x = -0.5 floors to -1, and -1 >> 4 = -1, the chunk west of the origin, whereas (int)
		// -0.5 would give 0.
		Vec3 pos = c.getSource().getPosition();
		// Floor et non division tronquée : correct aussi pour les coordonnées négatives.
		int id = Etats.get().idDuChunk(new ChunkPos(
				(int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4));
		Etat e = Etats.get().parId(id);
		if (e == null) return fail(c, "Aucun État ici.");
		// The owner is looked up before branching, since giving needs a free State and freeing
		// needs an owner.
		Nation owner = d.ownerOfState(id);

		if (give) {
			Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
			if (n == null) return fail(c, "Cette nation n'existe pas.");
			// Giving never overrides another owner; the State has to be freed first.
			if (owner != null)
				return fail(c, e.nom() + " appartient déjà à " + owner.officialName()
						+ " : libérez-le d'abord.");
			// Unlike claimHere, no rank or location checks run before grantState.
			d.grantState(n, id);
			return ok(c, Msg.ok(e.nom() + " est donné à " + n.officialName() + "."));
		}

		if (owner == null) return fail(c, e.nom() + " n'appartient à personne.");
		// unclaimState refuse la capitale et un État qui couperait le territoire en deux.
		ClaimResult r = d.unclaimState(owner, id);
		// Any result other than UNCLAIMED is refused, and its enum name is shown in lower case
		// alongside the two reasons the message lists.
		if (r != ClaimResult.UNCLAIMED)
			return fail(c, "Impossible de libérer " + e.nom()
					+ " (" + r.name().toLowerCase(Locale.ROOT)
					+ " : capitale, ou cela couperait le territoire en deux).");
		return ok(c, Msg.ok(e.nom() + " est libéré (n'appartient plus à " + owner.officialName() + ")."));
	}

	/** R&eacute;initialise le march&eacute; mondial. */
	private static int adminMarket(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		// Demand, history and the settle timestamp are all cleared before settle runs.
		d.marketDemand.clear();
		d.marketHistory.clear();
		d.marketAt = 0;
		// settle recalcule la demande de départ.
		WorldMarket.settle(d, System.currentTimeMillis());
		return ok(c, Msg.ok("Marché mondial réinitialisé : demande pleine pour tous les produits."));
	}

	/** Force le redessin imm&eacute;diat des markers BlueMap. */
	private static int adminMaps(CommandContext<CommandSourceStack> c) {
		// Checked through ModList, so BlueMapHook is only called when the bluemap mod is loaded.
		if (!ModList.get().isLoaded("bluemap"))
			return fail(c, "BlueMap n'est pas installé.");
		BlueMapHook.forceRefresh(c.getSource().getServer());
		return ok(c, Msg.ok("Territoires redessinés sur BlueMap."));
	}

	private static int adminRegime(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		// Unknown regime ids are refused before anything changes.
		RegimeType r = RegimeType.byId(StringArgumentType.getString(c, "regime"));
		if (r == null) return fail(c, "Régime inconnu. Choix : democratie, communisme, "
				+ "monarchie, empire.");
		// Read before setRegime, so the broadcast can show the official name before and after the
		// change, the new one in the nation's color.
		String before = n.officialName();
		d.setRegime(n, r);
		c.getSource().getServer().getPlayerList().broadcastSystemMessage(
				Msg.info(before + " devient ").copy()
						.append(Msg.colored(n.officialName(), n.color()))
						.append(Component.literal(" !")), false);
		// Returns 1 without an ok reply; the server-wide broadcast is the only announcement.
		return 1;
	}

	private static int adminDisband(CommandContext<CommandSourceStack> c) {
		NationData d = data(c);
		Nation n = d.byCountry(StringArgumentType.getString(c, "pays"));
		if (n == null) return fail(c, "Cette nation n'existe pas.");
		// The name is read before disband; this handler sends no broadcast of its own, unlike the
		// leader's version.
		String name = n.officialName();
		d.disband(n);
		return ok(c, Msg.ok(name + " a été dissoute."));
	}

	private static int adminBypass(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// toggleBypass acts on the caller's own UUID, and the returned flag picks activé or
		// désactivé.
		boolean on = ProtectionEvents.toggleBypass(p.getUUID());
		return ok(c, Msg.info("Contournement des protections : "
				+ (on ? "activé" : "désactivé") + "."));
	}
}
