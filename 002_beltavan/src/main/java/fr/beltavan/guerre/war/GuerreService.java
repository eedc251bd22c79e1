package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.guerre.PaxGuerre;
import fr.beltavan.guerre.network.GuerreNet;
import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.diplo.VassalService;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.nation.Vassals;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Cœur de la guerre : captures des points de contrôle (1 Hz), occupations, paix et restauration
 * du terrain détruit par les assaillants.
 */
public final class GuerreService {

	private GuerreService() {}

	/** Tag des entités qui comptent comme défenseurs au point sans être des joueurs. */
	public static final String TAG_DEFENSEUR = "paxguerre_defenseur";

	static MinecraftServer server;
	private static long ticks = 0;
	/** Nombre maximal de blocs notés dans le journal des destructions. */
	static final int JOURNAL_MAX = 1_000_000;

	/** Barres de capture, par État. */
	private static final Map<Integer, ServerBossEvent> BARRES = new HashMap<>();
	/** État → point de contrôle automatique (mis en cache). */
	private static final Set<Long> A_RESTAURER = new LinkedHashSet<>();
	/** Journal plein : plus rien n'est noté jusqu'à redescendre sous 90 % de la borne. */
	private static boolean journalPlein;

	/** Cache par tick : créneau ouvert et combattants connectés par nation. */
	private static long cacheTick = -1;
	private static boolean cacheCreneau;
	private static final Map<UUID, Integer> CACHE_EN_LIGNE = new HashMap<>();
	/** Dernière action de chaque joueur (anti-spam). */
	private static final Map<UUID, Long> DERNIERE_ACTION = new HashMap<>();
	/** Air noté quand un assaillant pose sur un bloc non restaurable. */
	static final BlockState VIDE = Blocks.AIR.defaultBlockState();
	/** Points posés ou déplacés depuis le dernier envoi à tous. */
	static boolean pointsChanges = true;
	private static int pointsHash;

	/** État → point de contrôle automatique (mis en cache). */
	private static final Map<Integer, int[]> POINTS = new HashMap<>();

	public static void register(IEventBus bus) {
		bus.addListener((ServerStartedEvent e) -> demarrer(e.getServer()));
		bus.addListener((ServerStoppedEvent e) -> arreter());
		bus.addListener(GuerreService::onTick);
		bus.addListener(EventPriority.LOWEST, GuerreService::onBreak);
		// Pose : un assaillant qui comble ou bâtit fait noter l'état d'avant (ou le vide).
		bus.addListener(EventPriority.LOWEST, GuerreService::onPlace);
		// Pas de feu ni de liquide (seau) en territoire ennemi.
		bus.addListener(EventPriority.HIGH, GuerreService::onUseBlock);
		bus.addListener(EventPriority.HIGH, GuerreService::onUseItem);
		bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer sp) {
				GuerreCarte.oublier(sp.getUUID());
				// The player's bar display is released immediately on logout.
				for (ServerBossEvent b : BARRES.values()) b.removePlayer(sp);
			}
		});
		// Connexion : envoi des points de contrôle et rappel des appels de coalition ; un opérateur
		// est prévenu si l'ennemi de test existe encore.
		bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			// Points are only sent once the States map is loaded, because pointsCartes depends on
			// it.
			if (server != null && e.getEntity() instanceof ServerPlayer sp && Etats.estCharge()) {
				envoyerPoints(sp);
				AppelCoalition.rappeler(sp);
			}
			if (server != null && e.getEntity() instanceof ServerPlayer sp
					&& sp.hasPermissions(2) && data().testNation != null) {
				sp.sendSystemMessage(Msg.error(
						"Pax Imperia Guerre : un ennemi de test existe encore dans ce monde. " +
						"« /guerre test stop » pour le retirer."));
			}
		});
	}

	static void demarrer(MinecraftServer s) {
		server = s;
		WarHooks.combat = (level, pos, owner, attacker) -> combatOuvert(owner, attacker);
		WarHooks.assault = GuerreService::assautPermis;
		// When stopped, the hook reports no occupation instead of reading unavailable data.
		WarHooks.occupation = id -> server == null ? null : data().occupations.get(id);
		// Casse d'un assaillant : le bloc est noté pour la restauration.
		WarHooks.damage = GuerreService::noter;
		// Verrou : pas d'abandon ni de cession en guerre, ni d'État occupé avant la paix.
		WarHooks.lock = GuerreService::verrou;
		// Points de contrôle effectifs, pour les cartes.
		WarHooks.controlPoints = GuerreService::pointsCartes;
	}

	/**
	 * Hooks are removed first and the server is set to null last. All static state is cleared so
	 * that the next server start in the same process begins empty.
	 */
	static void arreter() {
		WarHooks.combat = null;
		WarHooks.assault = null;
		WarHooks.occupation = null;
		WarHooks.damage = null;
		WarHooks.lock = null;
		WarHooks.controlPoints = null;
		for (ServerBossEvent b : BARRES.values()) b.removeAllPlayers();
		BARRES.clear();
		POINTS.clear();
		A_RESTAURER.clear();
		Bareme.vider();
		CACHE_EN_LIGNE.clear();
		DERNIERE_ACTION.clear();
		GuerreVue.SELECTION.clear();
		GuerreCarte.vider();
		Regles.oublierCreneau();
		cacheTick = -1;
		journalPlein = false;
		server = null;
	}

	public static GuerreData data() {
		return GuerreData.get(server);
	}

	static NationData nations() {
		return NationData.get(server);
	}

	/**
	 * Cache par tick : créneau ouvert et combattants connectés par nation, recalculés au premier
	 * appel de chaque tick.
	 */
	private static void cache() {
		long t = server.getTickCount();
		// Computed once per server tick. Later calls in the same tick read the cache.
		if (t == cacheTick) return;
		cacheTick = t;
		cacheCreneau = Creneaux.ouvert(Creneaux.maintenant());
		CACHE_EN_LIGNE.clear();
		NationData d = nations();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			// A player who is not a combatant of any nation is left out of the count.
			Nation n = Mercenaires.combattant(d, p.getUUID());
			if (n != null) CACHE_EN_LIGNE.merge(n.id, 1, Integer::sum);
		}
	}

	/** Force le recalcul du cache au prochain appel. */
	static void oublierCache() {
		// -1 never equals a tick count, so the next call recomputes.
		cacheTick = -1;
	}

	public static boolean creneauOuvert() {
		if (server == null) return false;
		cache();
		return cacheCreneau;
	}

	/**
	 * Combattants connectés d'une nation. Un joueur n'est compté que pour une nation : celle que lui
	 * désigne {@code Mercenaires.combattant(...)}.
	 */
	public static int enLigne(Nation n) {
		cache();
		return CACHE_EN_LIGNE.getOrDefault(n.id, 0);
	}

	/** La nation est-elle l'ennemi de test ? */
	public static boolean estTest(Nation n) {
		UUID t = server == null ? null : data().testNation;
		return n != null && t != null && t.equals(n.id);
	}

	/** Nation « défendue » si assez de ses combattants sont connectés. */
	public static boolean defendue(Nation n) {
		return enLigne(n) >= GConfig.get(GConfig.DEFENSEURS_EN_LIGNE);
	}

	/** Combat autorisé ? Pas de cessez-le-feu, créneau ouvert et tenant défendu. */
	public static boolean combatOuvert(Nation tenant, Nation attaquant) {
		if (server == null || tenant == null) return false;
		// Cessez-le-feu : avec cet attaquant, ou partout si l'attaquant est inconnu.
		if (attaquant != null
				? CessezLeFeu.actif(tenant.id, attaquant.id)
				: CessezLeFeu.partout(nations(), tenant.id)) return false;
		// The test enemy bypasses the time slot and the defender count, but not a ceasefire, which
		// is checked before.
		if (estTest(tenant) || estTest(attaquant)) return true; // ennemi de test : combat toujours ouvert
		return creneauOuvert() && defendue(tenant);
	}

	/** Assaut physique des blocs : réservé à un combattant en guerre contre le propriétaire, combat ouvert. */
	static boolean assautPermis(ServerPlayer sp, BlockPos pos, Nation owner) {
		if (server == null) return false;
		NationData d = nations();
		// Exception d'exil (voir Exil.autorise).
		if (Exil.autorise(d, sp, pos, owner)) return true;
		Nation his = Mercenaires.combattant(d, sp.getUUID());
		return his != null && !his.id.equals(owner.id)
				&& d.diplomacy().atWar(his.id, owner.id, System.currentTimeMillis())
				&& combatOuvert(owner, his);
	}

	/**
	 * Verrou (WarHooks.lock) : un État occupé, ou un État d'une nation en guerre, ne peut être ni
	 * abandonné ni cédé avant la paix. Retourne le motif, ou null.
	 */
	static String verrou(int etat) {
		if (server == null) return null;
		NationData d = nations();
		Nation owner = d.ownerOfState(etat);
		// The occupation check comes before the owner check, so an occupied State stays locked
		// even if it has no owner.
		if (data().occupations.containsKey(etat))
			return "État occupé : impossible de l'abandonner ou de le céder avant la paix.";
		return owner != null && !d.diplomacy().enemies(owner.id).isEmpty()
				? "Votre nation est en guerre : aucun État ne peut être abandonné ou cédé avant la paix."
				: null;
	}

	/** Le joueur est-il un assaillant en guerre contre ce propriétaire ? */
	private static boolean assaillant(NationData d, Nation owner, UUID player) {
		Nation his = Mercenaires.combattant(d, player);
		return his != null && !his.id.equals(owner.id)
				&& d.diplomacy().atWar(his.id, owner.id, System.currentTimeMillis());
	}

	/** Briquet, boule de feu ou seau non vide. */
	private static boolean interdit(ItemStack st) {
		return st.is(Items.FLINT_AND_STEEL) || st.is(Items.FIRE_CHARGE)
			|| (st.getItem() instanceof BucketItem && !st.is(Items.BUCKET));
	}

	private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
		if (server == null || e.getLevel().isClientSide() || !interdit(e.getItemStack())) return;
		// Ownership is judged by the chunk of the clicked block, not by where the player stands.
		Nation owner = nations().ownerAt(ChunkPos.asLong(e.getPos()));
		if (owner == null || !assaillant(nations(), owner, e.getEntity().getUUID())) return;
		e.setCanceled(true);
		e.getEntity().displayClientMessage(Tr.c("Pas de feu ni de liquide en territoire ennemi."), true);
	}

	/** Même interdit pour l'usage d'un objet sans bloc visé (territoire sous le joueur). */
	private static void onUseItem(PlayerInteractEvent.RightClickItem e) {
		if (server == null || e.getLevel().isClientSide() || !interdit(e.getItemStack())) return;
		Nation owner = nations().ownerAt(ChunkPos.asLong(e.getEntity().blockPosition()));
		if (owner == null || !assaillant(nations(), owner, e.getEntity().getUUID())) return;
		e.setCanceled(true);
		e.getEntity().displayClientMessage(Tr.c("Pas de feu ni de liquide en territoire ennemi."), true);
	}

	/** Un bloc peut-il être remis tel quel après guerre ? (ni air, ni entité de bloc, ni liquide) */
	static boolean restaurable(BlockState st) {
		// Air, block entities, liquids and two-part blocks are never recorded, because a single
		// saved state cannot rebuild them.
		if (st.isAir() || st.hasBlockEntity() || st.getBlock() instanceof LiquidBlock)
			return false;
		if (st.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
			|| st.hasProperty(BlockStateProperties.BED_PART)) return false; // blocs en deux parties
		// Seulement les blocs de la liste Restaurables.
		return Restaurables.contient(st.getBlock());
	}

	static void ajouter(GuerreData d, BlockPos pos, BlockState st) {
		// The arithmetic shift keeps negative coordinates in the right chunk: x = -1 gives chunk
		// -1, not 0.
		long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
		// Seul le premier état noté d'une position compte.
		Map<Long, BlockState> m = d.journal.get(chunk);
		// Only the first state recorded for a position is kept. If an assailant breaks a block,
		// places one and breaks it again, the block from before the war is what gets restored.
		if (m != null && m.containsKey(pos.asLong())) return;
		// Hystérésis : une fois plein, le journal ne note à nouveau qu'en dessous de 90 % de la borne.
		if (journalPlein) {
			// Hysteresis in numbers: with JOURNAL_MAX at 1_000_000, the lower threshold is
			// 1_000_000 - 100_000 = 900_000. Once the journal is full, nothing is recorded until
			// restoration or forgetting brings the size below 900_000. This stops logging from
			// switching on and off with every block.
			if (d.taille >= JOURNAL_MAX - JOURNAL_MAX / 10) return;
			journalPlein = false;
		}
		if (d.taille >= JOURNAL_MAX) {
			journalPlein = true;
			PaxGuerre.LOGGER.warn("Journal des destructions plein ({} blocs) : plus rien n'est noté.", JOURNAL_MAX);
			return;
		}
		d.journal.computeIfAbsent(chunk, k -> new HashMap<>()).put(pos.asLong(), st);
		d.taille++;
		// A chunk that takes new damage leaves the restoration queue at once. It can only come
		// back when nettoyer() runs again (every 100 ticks) and confirms that its owner is no
		// longer at war.
		A_RESTAURER.remove(chunk); // ce chunk attendra la prochaine passe de nettoyage
		d.setDirty();
	}

	static void oublier(GuerreData d, BlockPos pos) {
		long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
		Map<Long, BlockState> m = d.journal.get(chunk);
		// The size counter goes down only when a position was really removed. An empty chunk map
		// is deleted so that journal.isEmpty() and the restoration pass never see it.
		if (m != null && m.remove(pos.asLong()) != null) { d.taille--; if (m.isEmpty()) d.journal.remove(chunk); d.setDirty(); }
	}

	/** Note un bloc restaurable avant sa destruction (monde principal, restauration activée). */
	static void noter(ServerLevel level, BlockPos pos) {
		if (server == null || level.dimension() != Level.OVERWORLD || !GConfig.get(GConfig.RESTAURATION)) return;
		BlockState st = level.getBlockState(pos);
		if (restaurable(st)) ajouter(data(), pos, st);
	}

	private static void onBreak(BlockEvent.BreakEvent e) {
		// LOWEST priority together with the isCanceled check means only breaks that every other
		// handler allowed are recorded.
		if (e.isCanceled() || server == null || !(e.getLevel() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
		NationData d = nations();
		Nation owner = d.ownerAt(ChunkPos.asLong(e.getPos()));
		if (owner == null) return;
		// Casse d'un assaillant : notée ; sinon la position sort du journal.
		if (assaillant(d, owner, e.getPlayer().getUUID())) noter(sl, e.getPos());
		else oublier(data(), e.getPos());
	}

	/**
	 * Pose d'un assaillant en territoire ennemi : l'état d'avant est noté s'il est restaurable, sinon
	 * le vide. Toute autre pose fait sortir la position du journal.
	 */
	private static void onPlace(BlockEvent.EntityPlaceEvent e) {
		if (e.isCanceled() || server == null || !(e.getLevel() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
		NationData d = nations();
		Nation owner = d.ownerAt(ChunkPos.asLong(e.getPos()));
		if (owner == null) return;
		// Placement by a non-player entity falls into the else branch and also forgets the
		// position.
		if (e.getEntity() instanceof Player p && assaillant(d, owner, p.getUUID())) {
			// With restoration turned off, an assailant's placement leaves the journal unchanged.
			if (!GConfig.get(GConfig.RESTAURATION)) return;
			BlockState avant = e.getBlockSnapshot().getState();
			ajouter(data(), e.getPos(), restaurable(avant) ? avant : VIDE);
		} else {
			oublier(data(), e.getPos());
		}
	}

	// ---- points de contrôle ----

	/** Point de contrôle d'un État : point déplacé (propriétaire courant) sinon automatique. */
	public static int[] point(int etat) {
		if (server != null) {
			GuerreData.Point p = data().pointsControle.get(etat);
			Nation owner = p == null ? null : nations().ownerOfState(etat);
			// A moved point counts only while the nation that placed it still owns the State.
			// After a transfer, the automatic point applies again without the record being
			// deleted.
			if (p != null && owner != null && owner.id.equals(p.nation())) return new int[] { p.x(), p.z() };
		}
		return pointAuto(etat);
	}

	/** Point par défaut : la capitale si elle est sur la terre de l'État, sinon un chunk de terre de l'État (mis en cache). */
	public static int[] pointAuto(int etat) {
		// Computed once per State and kept until arreter(). A change in the States map has no
		// effect before the next start.
		return POINTS.computeIfAbsent(etat, id -> {
			Etats g = Etats.get();
			Etat e = g.parId(id);
			// An unknown State falls back to {0, 0}.
			if (e == null) return new int[] { 0, 0 };
			if (g.idTerre(e.capitaleX() >> 4, e.capitaleZ() >> 4) == id) return new int[] { e.capitaleX(), e.capitaleZ() };
			List<Long> terre = new ArrayList<>();
			for (long c : g.chunksDe(id)) if (g.estTerre(ChunkPos.getX(c), ChunkPos.getZ(c))) terre.add(c);
			long c = terre.isEmpty() ? ChunkPos.asLong(e.capitaleX() >> 4, e.capitaleZ() >> 4)
					: terre.get(terre.size() / 2); // chunk du milieu de la liste
			// The point goes to the centre of the chunk: chunk 3 gives 3 * 16 + 8 = 56.
			return new int[] { ChunkPos.getX(c) * 16 + 8, ChunkPos.getZ(c) * 16 + 8 };
		});
	}

	/** Points de contrôle des États des nations en guerre, pour les cartes. */
	public static List<WarHooks.ControlPoint> pointsCartes() {
		List<WarHooks.ControlPoint> out = new ArrayList<>();
		if (server == null || !Etats.estCharge()) return out;
		NationData d = nations();
		for (Nation n : d.all()) {
			if (d.diplomacy().enemies(n.id).isEmpty()) continue;
			for (int st : n.states) {
				int[] p = point(st);
				out.add(new WarHooks.ControlPoint(st, p[0], p[1], n.officialName()));
			}
		}
		return out;
	}

	/** Pose/déplace le point de contrôle de l'État sous les pieds du joueur. En guerre : chef ou
	 *  ministre, une fois par créneau, assez loin de la frontière. En paix : le chef, avec un délai
	 *  de recharge. {@code reinit} remet le point automatique. Retourne l'erreur, ou null. */
	public static String placerPoint(ServerPlayer sp, boolean reinit) {
		NationData d = nations();
		Nation n = d.ofPlayer(sp.getUUID());
		if (n == null) return "Vous n'appartenez à aucune nation.";
		// Being at war lowers the required rank from chief to minister.
		boolean guerre = !d.diplomacy().enemies(n.id).isEmpty();
		if (!n.atLeast(sp.getUUID(), guerre ? Rank.MINISTRE : Rank.CHEF))
			return guerre ? "Seuls le chef et les ministres placent le point de défense."
					: "Seul le chef place les points de contrôle.";
		if (!Etats.estCharge()) return "Carte des États non chargée.";
		if (sp.level() != server.overworld()) return "Seulement dans le monde principal.";
		int st = Etats.get().idTerre(sp.getBlockX() >> 4, sp.getBlockZ() >> 4);
		// State 0 stands for "no State" and is refused.
		Nation owner = st == 0 ? null : d.ownerOfState(st);
		if (owner == null || !owner.id.equals(n.id)) return "Placez-vous dans un État de votre nation.";
		GuerreData g = data();
		if (guerre) {
			if (g.occupations.containsKey(st))
				return "Cet État est occupé : son point ne bouge plus avant la paix.";
			GuerreData.Capture cap = g.captures.get(st);
			// Any progress above 0, even slight, freezes the point until the capture is back to
			// nothing.
			if (cap != null && cap.progres > 0.0) // on ne déplace pas un point dont la capture est entamée
				return "Une capture est en cours sur ce point : trop tard pour le déplacer.";
			if (Regles.POINTS_DEFENSE.contains(st))
				return "Le point de défense de cet État a déjà été déplacé pendant ce créneau.";
		}
		// Distance minimale à la frontière de la nation (sauf remise au point automatique).
		int dmin = GConfig.get(GConfig.DEFENSE_DISTANCE_FRONTIERE);
		// -1 skips the border check when resetting. A result of 0 or more is the distance found to
		// the border, which is too close.
		int pres = reinit ? -1 : Regles.distanceFrontiere(st, sp.getBlockX(), sp.getBlockZ(), dmin);
		if (pres >= 0)
			return Tr.f("Trop près de la frontière (%s blocs) : le point de défense doit être à %s blocs au " +
					"moins de la frontière de votre nation (allez plus à l'intérieur).", pres, dmin);
		GuerreData.Point old = g.pointsControle.get(st);
		long now = System.currentTimeMillis();
		long cd = GConfig.get(GConfig.POINT_RECHARGE_HEURES) * 3_600_000L;
		// The peacetime cooldown applies only to a point placed by the same nation, and operators
		// (level 2) are exempt. At 24 h the cooldown is 86_400_000 ms.
		if (!guerre && old != null && old.nation().equals(n.id) && now - old.quand() < cd && !sp.hasPermissions(2))
			return Tr.f("Ce point a déjà été déplacé récemment : possible dans %s h.",
					(cd - (now - old.quand()) + 3_599_999L) / 3_600_000L);
		Etat e = Etats.get().parId(st);
		if (reinit) {
			g.pointsControle.remove(st);
			g.setDirty();
			pointsChanges = true;
			int[] p = pointAuto(st);
			sp.sendSystemMessage(Msg.ok(Tr.f("Point de contrôle de %s remis au chef-lieu (%s %s).", e.nom(), p[0], p[1])));
			return null;
		}
		int[] auto = pointAuto(st);
		double dx = sp.getX() - auto[0], dz = sp.getZ() - auto[1];
		int max = GConfig.get(GConfig.POINT_DISTANCE_MAX);
		// Squared distances avoid the square root. The cast to double stops max * max from
		// overflowing an int.
		if (dx * dx + dz * dz > (double) max * max)
			return Tr.f("Trop loin du chef-lieu de %s (%s %s) : %s blocs au plus.", e.nom(), auto[0], auto[1], max);
		// Air libre : ciel visible au-dessus du joueur, et au sol.
		BlockPos pos = sp.blockPosition();
		// The heightmap gives the first free Y above the highest motion-blocking block. A value
		// above feet + 1 means something blocking sits at head height or higher.
		if (server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY() + 1)
			return "Le point doit être à l'air libre (ciel visible), pas sous un toit ni sous terre.";
		// Standing within 2 blocks of the ground, leaves ignored. This rules out a point placed
		// while jumping or flying.
		if (Math.abs(sp.getY() - server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				pos.getX(), pos.getZ())) > 2)
			return "Le point doit être au sol (pas en l'air).";
		g.pointsControle.put(st, new GuerreData.Point(n.id, pos.getX(), pos.getY(), pos.getZ(), now));
		g.setDirty();
		// The flag forces a broadcast even if the list's hash happens to equal the previous one.
		pointsChanges = true; // renvoyé à tous au prochain envoi
		if (guerre) {
			// Marks this State as moved so that a second move in the same slot is refused above.
			Regles.POINTS_DEFENSE.add(st);
			for (UUID en : d.diplomacy().enemies(n.id)) {
				Nation x = d.byId(en);
				for (ServerPlayer p : server.getPlayerList().getPlayers())
					if (x != null && x.isMember(p.getUUID()))
						p.sendSystemMessage(Msg.error(Tr.f("%s a déplacé le point de défense de %s (%s %s).",
								n.officialName(), e.nom(), pos.getX(), pos.getZ())));
			}
		}
		sp.sendSystemMessage(Msg.ok(Tr.f("Point de contrôle de %s placé ici (%s %s). Visible par tous sur les cartes.",
				e.nom(), pos.getX(), pos.getZ())));
		return null;
	}

	/** Envoie les points de contrôle à un joueur (connexion), ou à tous quand ils ont changé. */
	static void envoyerPoints(ServerPlayer seul) {
		List<WarHooks.ControlPoint> pts = pointsCartes();
		if (seul != null) {
			GuerreNet.points(seul, pts);
			return;
		}
		int h = pts.hashCode();
		// A broadcast happens only when the hash has changed or the flag is set. The flag is
		// cleared here whatever the hash was.
		if (h == pointsHash && !pointsChanges) return; // rien n'a changé : pas d'envoi
		pointsHash = h;
		pointsChanges = false;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) GuerreNet.points(p, pts);
	}

	/** Hauteur du sol au point, ou MIN_VALUE si le chunk n'est pas chargé. */
	static int solAuPoint(ServerLevel level, int[] p) {
		// With an unloaded chunk, MIN_VALUE tells auPoint to drop the vertical limit.
		if (!level.hasChunk(p[0] >> 4, p[1] >> 4)) return Integer.MIN_VALUE;
		return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p[0], p[1]);
	}

	/** Une entité se tient-elle dans le cylindre du point (rayon plan, et à 10 blocs au plus du sol du
	 *  point si celui-ci est connu) ? Commun aux joueurs et aux défenseurs. */
	static boolean auPoint(Entity e, int[] p, int sol, int r) {
		// Horizontal distance from the centre of the block at the point. Vertically, anything
		// within 10 blocks of the point's ground counts.
		double dx = e.getX() - (p[0] + 0.5), dz = e.getZ() - (p[1] + 0.5);
		return dx * dx + dz * dz <= (double) r * r && (sol == Integer.MIN_VALUE || Math.abs(e.getY() - sol) <= 10);
	}

	/** Nation tenant effectivement l'État (occupation comprise), null si sans maître. */
	public static Nation tenant(NationData d, int etat) {
		Nation owner = d.ownerOfState(etat);
		if (owner == null) return null;
		UUID occ = data().occupations.get(etat);
		Nation o = occ == null ? null : d.byId(occ);
		return o != null ? o : owner;
	}

	/** Secondes pour prendre cet État : valeur de config, ou celle du test si l'un des camps est l'ennemi de test. */
	public static int secondesCapture(Nation tenant, Nation attaquant) {
		if (estTest(tenant) || estTest(attaquant)) return data().testSecondes;
		return GConfig.get(GConfig.CAPTURE_SECONDES);
	}

	// ---- moteur (1 Hz) ----

	private static void onTick(ServerTickEvent.Post e) {
		if (server == null || !Etats.estCharge()) return;
		// The counter advances only while the server runs and the States map is loaded. At 20
		// ticks a second, captures run at 1 Hz, cleanup every 5 s and the points broadcast every
		// 10 s.
		ticks++;
		if (ticks % 20 == 0) captures();
		if (ticks % 100 == 0) {
			nettoyer();
			GuerreCarte.tous();
		}
		if (ticks % 200 == 0) envoyerPoints(null);
		restaurer(); // chaque tick, dans la limite du budget
	}

	/**
	 * Progression des captures : pour chaque État où quelqu'un se tient au point ou dont une capture
	 * est en cours. Assaillants seuls : la capture avance ; assaillants et défenseurs : point
	 * contesté ; sans assaillant : la capture recule. À 100 %, l'État change de mains.
	 */
	static void captures() {
		Regles.suivreCreneau();
		ServerLevel o = server.overworld();
		NationData d = nations();
		Diplomacy dip = d.diplomacy();
		GuerreData g = data();
		Bareme.occupationSeconde(d, g);
		long now = System.currentTimeMillis();
		int r = GConfig.get(GConfig.RAYON_POINT);

		// Présence : joueurs vivants dans le rayon du point de l'État où ils se tiennent, rangés par État.
		Etats etats = Etats.get();
		Map<Integer, List<ServerPlayer>> pres = new HashMap<>();
		for (ServerPlayer sp : o.players()) {
			if (sp.isSpectator() || !sp.isAlive()) continue;
			int st = etats.idTerre(sp.getBlockX() >> 4, sp.getBlockZ() >> 4);
			// Standing in a State without an owner never counts toward a capture.
			if (st == 0 || d.ownerOfState(st) == null) continue;
			int[] p = point(st);
			if (auPoint(sp, p, solAuPoint(o, p), r)) pres.computeIfAbsent(st, k -> new ArrayList<>()).add(sp);
		}

		// États à traiter : ceux où quelqu'un est au point et ceux d'une capture en cours. Les barres
		// des autres États sont retirées.
		Set<Integer> etatsVus = new HashSet<>(pres.keySet());
		etatsVus.addAll(g.captures.keySet());
		// Iterates over a copy, because majBarre removes entries from BARRES.
		for (Integer st : new ArrayList<>(BARRES.keySet())) {
			if (!etatsVus.contains(st)) majBarre(st, null, 0, null);
		}
		for (int st : etatsVus) {
			Nation owner = d.ownerOfState(st);
			Nation tenant = owner == null ? null : tenant(d, st);
			// A State that has lost its owner also loses its capture in progress.
			if (tenant == null) { g.captures.remove(st); continue; }

			List<ServerPlayer> ici = pres.getOrDefault(st, List.of());
			// Assaillants = combattants de nations en guerre avec le tenant effectif, hors cessez-le-feu.
			Map<UUID, Integer> assaillants = new HashMap<>();
			int defenseurs = 0;
			for (ServerPlayer sp : ici) {
				Nation n = Mercenaires.combattant(d, sp.getUUID());
				if (n == null) continue;
				// A player counts for one nation only, the one returned by Mercenaires.combattant.
				// That nation must not be under a ceasefire with the tenant.
				if (n.id.equals(tenant.id)) defenseurs++;
				else if (dip.atWar(n.id, tenant.id, now) && !CessezLeFeu.actif(n.id, tenant.id)) assaillants.merge(n.id, 1, Integer::sum);
			}
			// Tiers présents, pas en guerre avec le tenant mais en guerre contre un assaillant : défenseurs.
			for (ServerPlayer sp : ici) {
				Nation n = Mercenaires.combattant(d, sp.getUUID());
				if (n == null || n.id.equals(tenant.id) || assaillants.containsKey(n.id)) continue;
				// A third party at war with the tenant but removed above (for example by a
				// ceasefire) is not turned into a defender.
				if (dip.atWar(n.id, tenant.id, now)) continue;
				for (UUID a : assaillants.keySet()) if (dip.atWar(n.id, a, now)) { defenseurs++; break; }
			}

			// Front : un assaillant sans front (0) ou hors de sa cible du créneau est écarté.
			boolean horsFront = false;
			boolean horsCible = false;
			Map<UUID, Integer> fronts = new HashMap<>(); // front résolu, réutilisé pour la vitesse
			for (Iterator<Map.Entry<UUID, Integer>> fit = assaillants.entrySet().iterator(); fit.hasNext();) {
				UUID a = fit.next().getKey();
				// A front of 0 removes the assailant before the target check. One flag or the
				// other sets the reason shown on the bar.
				int f = Regles.front(d, st, owner, tenant, a);
				if (f == 0) { fit.remove(); horsFront = true; }
				else if (!Regles.cibleOk(d, st, owner, tenant, a)) { fit.remove(); horsCible = true; }
				else fronts.put(a, f);
			}

			// Défenseurs non joueurs (tag TAG_DEFENSEUR), comptés seulement si l'ennemi de test existe.
			int[] p = point(st);
			int sol = solAuPoint(o, p);
			// Non-player defenders are counted only while the test enemy exists and the point's
			// chunk is loaded. With an unknown ground level, the box covers the whole build
			// height. Otherwise it covers ground ±10, the same bound auPoint applies.
			if (g.testNation != null && o.hasChunk(p[0] >> 4, p[1] >> 4)) {
				AABB zone = new AABB(p[0] - r, sol == Integer.MIN_VALUE ? o.getMinBuildHeight() : sol - 10, p[1] - r,
						p[0] + r + 1, sol == Integer.MIN_VALUE ? o.getMaxBuildHeight() : sol + 10, p[1] + r + 1);
				for (Entity x : o.getEntities((Entity) null, zone,
						e -> e.getTags().contains(TAG_DEFENSEUR) && e.isAlive()))
					if (auPoint(x, p, sol, r)) defenseurs++;
			}

			// Leader = assaillant le plus nombreux.
			UUID meilleur = null; int max = 0;
			// Strictly greater, so on a tie the first entry in HashMap iteration order wins, and
			// that order is not specified.
			for (Map.Entry<UUID, Integer> en : assaillants.entrySet()) if (en.getValue() > max) { max = en.getValue(); meilleur = en.getKey(); }

			GuerreData.Capture c = g.captures.get(st);
			// With no assailant present, the nation of the capture in progress still decides the
			// ceasefire check and the speed while the capture recedes.
			Nation att = meilleur != null ? d.byId(meilleur) : (c != null ? d.byId(c.nation) : null);
			boolean ouvert = combatOuvert(tenant, att);
			// Vitesse : ajustée selon DEBARQUEMENT_PCT en cas de débarquement (front 2).
			double pas = 1.0 / secondesCapture(tenant, att);
			if (att != null) {
				Integer f = fronts.get(att.id); // front déjà résolu plus haut
				if ((f != null ? f : Regles.front(d, st, owner, tenant, att.id)) == 2)
					pas = pas * 100.0 / GConfig.get(GConfig.DEBARQUEMENT_PCT);
			}

			if (meilleur == null && c == null) {
				// Aucun assaillant ni capture : barre seulement si des assaillants ont été écartés
				// (hors front ou hors cible).
				boolean rendu = horsFront || horsCible;
				// With no one to show progress for, the bar appears only to explain why present
				// assailants were set aside.
				majBarre(st, null, rendu ? 1 : 0, horsFront ? "front" : horsCible ? "cible" : null);
				continue;
			}
			String etat;
			// While combat is closed, the capture does not move at all. Only the bar shows the
			// reason.
			if (!ouvert) {
				// Combats fermés : cessez-le-feu, hors créneau, ou défenseurs absents.
				etat = (att != null && CessezLeFeu.actif(tenant.id, att.id)) ? "cessez" : (!creneauOuvert() ? "fermé" : "absents");
			} else if (meilleur != null && defenseurs == 0) {
				// Nouvel assaillant : la progression de l'ancien recule deux fois plus vite avant de changer de camp.
				if (c == null) g.captures.put(st, c = new GuerreData.Capture(meilleur));
				if (!c.nation.equals(meilleur)) {
					c.progres -= pas * 2.0;
					if (c.progres <= 0.0) { c.nation = meilleur; c.progres = 0.0; }
				} else {
					c.progres += pas;
				}
				etat = "prise";
			} else if (meilleur != null) {
				etat = "conteste";
			} else {
				// c cannot be null here, because the branch for "no assailant and no capture" has
				// already hit continue. Defenders on the point double the retreat speed; an empty
				// point only lets it decay.
				c.progres -= pas * (defenseurs > 0 ? 2 : 1); // défenseurs présents : recul ×2
				etat = defenseurs > 0 ? "defendu" : "abandon";
			}
			// A capture at or below 0 is dropped only when it is not being taken or contested.
			// This keeps a "prise" capture that has just changed side and been reset to 0.
			if (c != null && c.progres <= 0.0 && !"prise".equals(etat) && !"conteste".equals(etat)) {
				g.captures.remove(st);
				c = null;
			}
			// Reaching 1.0 ends the capture. The record is removed before terminer() so the State
			// cannot be taken twice.
			if (c != null && c.progres >= 1.0) {
				g.captures.remove(st);
				terminer(d, st, owner, tenant, c.nation);
				majBarre(st, null, 0, null);
			} else {
				// When the point is empty and there is no capture left, the bar is hidden.
				majBarre(st, c, (ici.isEmpty() && c == null) ? 0 : 1, etat);
			}
		}
	}

	/** Capture achevée : occupation par le vainqueur s'il est en guerre contre le propriétaire,
	 *  sinon libération de l'État. */
	static void terminer(NationData d, int st, Nation owner, Nation ancien, UUID vainqueur) {
		GuerreData g = data();
		Nation v = d.byId(vainqueur);
		Etat e = Etats.get().parId(st);
		if (v == null || e == null) return;
		long now = System.currentTimeMillis();
		// A winner that is the owner, or is not at war with the owner (an ally retaking the
		// State), frees the State instead of occupying it.
		if (!v.id.equals(owner.id) && d.diplomacy().atWar(v.id, owner.id, now)) {
			// Prise par un ennemi du propriétaire : occupation.
			g.occupations.put(st, v.id);
			// Cible atteinte : le vainqueur doit en choisir une nouvelle.
			if (g.cibles.remove(GuerreData.cle(v.id, ancien.id)) != null)
				for (ServerPlayer p : server.getPlayerList().getPlayers())
					if (v.isMember(p.getUUID()))
						p.sendSystemMessage(Msg.ok(Tr.f("⚔ %s est prise ! Choisissez la prochaine région " +
								"à attaquer (carte : « Attaquer cette région »).", e.nom())));
			Bareme.capture(v, owner, e);
			Conflits.capture(v, owner);
			server.getPlayerList().broadcastSystemMessage(Msg.error(
					Tr.f("%s (%s) est occupé par %s.", e.nom(), owner.officialName(), v.officialName())), false);
		} else {
			// Libération : l'occupation prend fin.
			if (!ancien.id.equals(owner.id)) {
				Bareme.liberation(v, ancien, owner, e);
				Conflits.liberation(v, ancien);
			}
			g.occupations.remove(st);
			server.getPlayerList().broadcastSystemMessage(
					Msg.ok(Tr.f("%s est libéré par %s.", e.nom(), v.officialName())), false);
		}
		g.setDirty();
	}

	static void majBarre(int st, GuerreData.Capture c, int visible, String etat) {
		ServerBossEvent b = BARRES.get(st);
		// A visibility of 0 or an unknown status hides the bar and releases it.
		if (visible == 0 || etat == null) {
			if (b != null) { b.removeAllPlayers(); BARRES.remove(st); }
			return;
		}
		Etat e = Etats.get().parId(st);
		NationData d = nations();
		Nation att = c == null ? null : d.byId(c.nation);
		String nom = e == null ? "?" : e.nom();
		Component titre = switch (etat) {
			// The percentage is rounded down: 0.999 shows 99 %, so 100 % never appears before the
			// State changes hands.
			case "conteste" -> Tr.c(Tr.f("%s : point contesté (%s %%)", nom, (int) Math.floor(
					(c == null ? 0.0 : c.progres) * 100)));
			case "defendu" -> Tr.c(Tr.f("%s : les défenseurs reprennent le point (%s %%)", nom, (int) Math.floor(
					(c == null ? 0.0 : c.progres) * 100)));
			case "fermé" -> Tr.c(Tr.f("%s : combats fermés (hors créneau)", nom));
			case "cessez" -> Tr.c(Tr.f("%s : cessez-le-feu en cours", nom));
			case "absents" -> Tr.c(Tr.f("%s : protégé, aucun défenseur connecté", nom));
			// Pas la cible choisie pour ce créneau.
			case "cible" -> Tr.c(Tr.f("%s : ce n'est pas votre cible de ce créneau " +
					"(carte : « Attaquer cette région »)", nom));
			// Aucun État voisin tenu par le camp de l'assaillant.
			case "front" -> Tr.c(Tr.f("%s : hors du front (aucun État voisin tenu par votre camp)", nom));
			case "prise" -> debarquement(d, st, att)
					? Tr.c(Tr.f("Débarquement : prise de %s par %s : %s %%", nom,
							att == null ? "?" : att.shortName(), (int) Math.floor(
									(c == null ? 0.0 : c.progres) * 100)))
					: Tr.c(Tr.f("Prise de %s par %s : %s %%", nom, att == null ? "?" : att.shortName(),
					(int) Math.floor((c == null ? 0.0 : c.progres) * 100)));
			default -> Tr.c(Tr.f("%s : la capture recule (%s %%)", nom, (int) Math.floor(
					(c == null ? 0.0 : c.progres) * 100)));
		};
		if (b == null) {
			b = new ServerBossEvent(titre, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
			BARRES.put(st, b);
		}
		b.setName(titre);
		// Clamped because progress can fall below 0 after a retreat step.
		b.setProgress((float) Math.max(0.0, Math.min(1.0, c == null ? 0.0 : c.progres)));
		// Couleur : prise = rouge, contesté = jaune, défendu = bleu, le reste = blanc.
		b.setColor(switch (etat) {
			case "prise" -> BossEvent.BossBarColor.RED;
			case "conteste" -> BossEvent.BossBarColor.YELLOW;
			case "defendu" -> BossEvent.BossBarColor.BLUE;
			default -> BossEvent.BossBarColor.WHITE;
		});
		// Barre visible des joueurs du monde principal à moins de quatre rayons du point.
		int[] p = point(st);
		// Four point radii: with a radius of 16, the bar is visible within 64 blocks. Players
		// further away or in another dimension are removed.
		double r = GConfig.get(GConfig.RAYON_POINT) * 4.0;
		for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
			double dx = sp.getX() - p[0], dz = sp.getZ() - p[1];
			boolean pres = sp.level() == server.overworld() && dx * dx + dz * dz <= r * r;
			if (pres) b.addPlayer(sp); else b.removePlayer(sp);
		}
	}

	/** Débarquement : le front de l'attaquant sur cet État est de type 2. */
	static boolean debarquement(NationData d, int st, Nation att) {
		Nation owner = d.ownerOfState(st);
		return att != null && owner != null
				&& Regles.front(d, st, owner, tenant(d, st), att.id) == 2;
	}

	/* ---- guerres closes / restaurations ---- */

	/** Purge périodique : occupations, captures, propositions et points des guerres finies ; prépare
	 *  ensuite les chunks à restaurer. */
	static void nettoyer() {
		Regles.suivre();
		NationData d = nations();
		Diplomacy dip = d.diplomacy();
		GuerreData g = data();
		boolean change = g.occupations.entrySet().removeIf(en -> {
			Nation owner = d.ownerOfState(en.getKey()); Nation o = d.byId(en.getValue());
			// An occupation ends when the State has no owner, the owner has become the occupier,
			// the occupier no longer exists, or the war between them is over.
			return owner == null || owner.id.equals(en.getValue()) || o == null || dip.war(owner.id, en.getValue()) == null;
		});
		g.captures.entrySet().removeIf(en -> {
			Nation t = tenant(d, en.getKey());
			return t == null || dip.war(t.id, en.getValue().nation) == null;
		});
		change |= g.propositions.values().removeIf(x -> dip.war(x.de(), x.a()) == null);
		// Point keys have the form "uuid>uuid". An invalid UUID would throw here.
		change |= g.points.keySet().removeIf(k -> { String[] ab = k.split(">"); return dip.war(UUID.fromString(ab[0]), UUID.fromString(ab[1])) == null; });
		if (change) g.setDirty();
		// Chunks à restaurer : chargés, et dont le propriétaire n'est plus en guerre.
		A_RESTAURER.clear();
		if (!GConfig.get(GConfig.RESTAURATION) || g.journal.isEmpty()) return;
		ServerLevel o = server.overworld();
		Map<UUID, Boolean> enGuerre = new HashMap<>(); // cache par nation
		for (long chunk : g.journal.keySet()) {
			if (!o.hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) continue;
			Nation owner = d.ownerAt(chunk);
			// Propriétaire encore en guerre : pas de restauration.
			if (owner != null && enGuerre.computeIfAbsent(owner.id, id -> !dip.enemies(id).isEmpty())) continue;
			A_RESTAURER.add(chunk);
		}
	}

	/** Restauration budgétée : au plus {@code RESTAURATION_PAR_TICK} blocs replacés par tick, dans les
	 *  chunks préparés par {@link #nettoyer()}. */
	static void restaurer() {
		if (A_RESTAURER.isEmpty()) return;
		ServerLevel o = server.overworld();
		GuerreData g = data();
		int budget = GConfig.get(GConfig.RESTAURATION_PAR_TICK);
		Iterator<Long> it = A_RESTAURER.iterator();
		while (it.hasNext() && budget > 0) {
			long c = it.next();
			Map<Long, BlockState> m = g.journal.get(c);
			if (m == null || m.isEmpty() || !o.hasChunk(ChunkPos.getX(c), ChunkPos.getZ(c))) {
				if (m != null && m.isEmpty()) g.journal.remove(c);
				it.remove();
				continue;
			}
			var bi = m.entrySet().iterator();
			while (bi.hasNext() && budget > 0) {
				var en = bi.next();
				BlockState ici = o.getBlockState(BlockPos.of(en.getKey()));
				// Tête de joueur en place : laissée telle quelle, et gardée au journal.
				if (ici.is(Blocks.PLAYER_HEAD) || ici.is(Blocks.PLAYER_WALL_HEAD)) continue;
				bi.remove();
				g.taille--;
				// Air entries, including VIDE written by onPlace, leave the journal without
				// placing anything and without using up the budget.
				if (en.getValue().isAir()) continue;
				// The budget is spent even when the block cannot be placed because the spot is
				// taken. A budget of 50 therefore bounds the attempts per tick, not the successful
				// placements.
				budget--;
				// Ne remplace que l'air, le feu ou un liquide, et jamais sur une entité vivante.
				BlockPos pos = BlockPos.of(en.getKey());
				BlockState now = o.getBlockState(pos);
				// A block placed since the war by anyone is never overwritten. Its journal entry
				// has already been removed, so it will not be tried again.
				if (now.isAir() || now.is(Blocks.FIRE) || now.is(Blocks.SOUL_FIRE)
						|| now.getBlock() instanceof LiquidBlock) {
					// An entity standing in the block cancels the placement for good, because the
					// entry was removed from the journal above.
					if (!o.getEntitiesOfClass(LivingEntity.class,
							new AABB(pos)).isEmpty()) continue;
					// The block is sent to clients, but neighbours get no shape or block updates.
					// Restored terrain does not set off neighbouring blocks.
					o.setBlock(pos, en.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
				}
			}
			g.setDirty();
			if (m.isEmpty()) { g.journal.remove(c); it.remove(); }
		}
	}

	/* ---- score & propositions de paix ---- */

	/** Solde du barème entre deux nations. */
	public static int score(Nation moi, Nation ennemi) { return Bareme.solde(moi, ennemi); }

	/** Coût d'annexion d'un État : COUT_ANNEXION_BUT pour un but de guerre, sinon COUT_ANNEXION (ajusté
	 *  de HORS_BUT_PCT hors des buts), pondérés par le poids de l'État. */
	public static int coutAnnexion(Nation moi, Nation ennemi, int st) {
		Etat e = Etats.get().parId(st);
		if (e == null) return 0;
		if (Regles.estBut(moi, ennemi, st))
			return (int) Math.round(GConfig.get(GConfig.COUT_ANNEXION_BUT) * Bareme.poidsEtat(ennemi, e));
		double c = GConfig.get(GConfig.COUT_ANNEXION) * Bareme.poidsEtat(ennemi, e);
		// HORS_BUT_PCT is a percentage: 150 turns a cost of 20 into 30.
		if (Regles.horsBut(moi, ennemi, st)) c = c * GConfig.get(GConfig.HORS_BUT_PCT) / 100.0;
		return (int) Math.round(c);
	}

	/** Nation qui reçoit un État annexé : l'occupant s'il est du camp de {@code moi}, sinon {@code moi}. */
	static Nation receveur(NationData d, Conflits.Conflit c, Nation moi, int st) {
		java.util.UUID occ = data().occupations.get(st);
		// The State goes to an occupier from the requester's side, so an ally who took it keeps
		// it.
		if (occ != null && Conflits.camp(c, occ) == Conflits.camp(c, moi.id)) {
			Nation o = d.byId(occ);
			if (o != null) return o;
		}
		return moi;
	}

	/** État du camp ennemi exigible : occupé par notre camp, ou but de guerre non occupé si la config le permet. */
	static boolean annexable(NationData d, Conflits.Conflit c, Nation moi, int st) {
		Nation o = d.ownerOfState(st);
		int campMoi = Conflits.camp(c, moi.id);
		// Camps are 0 and 1, so 1 - campMoi is the opposing camp. A nation outside the conflict
		// (camp below 0) never matches.
		if (o == null || Conflits.camp(c, o.id) != 1 - campMoi) return false;
		java.util.UUID occ = data().occupations.get(st);
		if (occ != null) return Conflits.camp(c, occ) == campMoi;
		// Non occupé : seulement un but de guerre, si la config l'autorise.
		return GConfig.get(GConfig.BUTS_SANS_OCCUPATION) && Regles.estBut(moi, o, st);
	}

	/** Valide une proposition de paix de {@code moi} à {@code ennemi} : chefs des deux camps, États
	 *  exigibles, au moins un État laissé à chaque perdant, coût couvert par les points nets du camp.
	 *  Retourne l'erreur, ou null. */
	static String valider(NationData d, Nation moi, Nation ennemi, int[] etats, boolean fantoche, int reparations) {
		Diplomacy dip = d.diplomacy();
		Vassals v = dip.vassals();
		if (dip.war(moi.id, ennemi.id) == null && Conflits.entreChefs(d, moi.id, ennemi.id) == null)
			return "Vous n'êtes pas en guerre avec cette nation.";
		Conflits.Conflit c = Conflits.entreChefs(d, moi.id, ennemi.id);
		// Guerre sans lien direct entre chefs : seuls les chefs des deux camps négocient.
		if (c == null) {
			Conflits.Conflit c2 = Conflits.de(moi.id, ennemi.id);
			if (c2 != null) {
				Nation a = Conflits.chef(d, c2, 0), b = Conflits.chef(d, c2, 1);
				return Tr.f("Seuls les chefs des deux camps négocient la paix de cette guerre : %s et %s.",
						a == null ? "?" : a.officialName(), b == null ? "?" : b.officialName());
			}
			return "Guerre introuvable.";
		}
		// Une nation qui a un suzerain ne négocie pas : son suzerain le fait.
		if (v.overlord(moi.id) != null || v.overlord(ennemi.id) != null)
			return "Un fantoche ne négocie pas la paix : c'est son suzerain qui la signe.";
		if (!Etats.estCharge()) return "Carte des États non chargée.";
		int cout = 0;
		// Coût des États exigés.
		Set<Integer> vus = new HashSet<>();
		Map<java.util.UUID, Integer> parNation = new HashMap<>();
		for (int st : etats) {
			// A State listed twice is costed only once.
			if (!vus.add(st)) continue;
			if (!annexable(d, c, moi, st))
				return "On ne peut exiger que des États du camp ennemi occupés par votre camp, ou vos buts de guerre.";
			Nation o = d.ownerOfState(st);
			parNation.merge(o.id, 1, Integer::sum);
			cout += coutAnnexion(moi, o, st);
		}
		for (var en : parNation.entrySet()) {
			Nation o = d.byId(en.getKey());
			// Demanding every State of a nation is refused, even one State short of that limit
			// being acceptable.
			if (o != null && en.getValue() >= o.states.size())
				return Tr.f("Laissez au moins un État à %s.", o.officialName());
		}
		if (fantoche) {
			// Une nation qui a déjà des fantoches ne peut pas devenir fantoche.
			if (!v.puppetsOf(ennemi.id).isEmpty())
				return Tr.f("%s a elle-même des fantoches : elle ne peut pas devenir le vôtre.", ennemi.officialName());
			// Pas de fantoche tant que l'ennemi a des guerres hors de ce conflit.
			for (java.util.UUID x : dip.enemies(ennemi.id))
				if (Conflits.camp(c, x) < 0)
					return Tr.f("%s est aussi en guerre contre une autre nation : pas de fantoche avant la fin de ses autres guerres.",
							ennemi.officialName());
			cout += GConfig.get(GConfig.COUT_FANTOCHE);
		}
		// Réparations : bornées par la config, coût par point de pourcentage.
		if (reparations < 0 || reparations > GConfig.get(GConfig.REPARATIONS_MAX))
			return "Réparations hors limites.";
		// The cost grows linearly: 10 % at 5 points per percent adds 50.
		cout += reparations * GConfig.get(GConfig.COUT_REPARATION_PCT);
		if (etats.length == 0 && !fantoche && reparations == 0)
			return "Choisissez au moins une exigence (sinon, proposez une paix blanche dans Diplomatie).";
		int score = Conflits.net(d, c, Conflits.camp(c, moi.id));
		// Equality is accepted: a cost equal to the net points passes.
		return cout > score
				? Tr.f("Exigences trop lourdes : %s points, les points nets de votre camp sont de %s.", cout, score)
				: null;
	}

	/** Garde « ministre ou plus » — voir {@link #proposer(Nation, Nation, int[], boolean, int)}. */
	public static String proposer(ServerPlayer sp, Nation moi, Nation ennemi, int[] etats, boolean fantoche, int reparations) {
		if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE)) return "Seuls le chef et les ministres proposent la paix.";
		return proposer(moi, ennemi, etats, fantoche, reparations);
	}

	static String proposer(Nation moi, Nation ennemi, int[] etats, boolean fantoche, int reparations) {
		NationData d = nations();
		// Duplicates are removed before validation and storage, so the stored proposal matches
		// what was costed.
		int[] arr = Arrays.stream(etats).distinct().toArray();
		String err = valider(d, moi, ennemi, arr, fantoche, reparations);
		if (err != null) return err;
		GuerreData g = data();
		g.propositions.put(GuerreData.cle(moi.id, ennemi.id),
				new GuerreData.Proposition(moi.id, ennemi.id, arr, fantoche, reparations, System.currentTimeMillis()));
		g.setDirty();
		for (ServerPlayer p : server.getPlayerList().getPlayers())
			if (ennemi.atLeast(p.getUUID(), Rank.MINISTRE)) {
				p.sendSystemMessage(Msg.info(Tr.f("%s vous propose la paix (/guerre pour répondre).", moi.officialName())));
				GuerreVue.rafraichir(p);
			}
		// Camp ennemi capitulé : la paix lui est imposée aussitôt.
		Conflits.Conflit c = Conflits.entreChefs(d, moi.id, ennemi.id);
		if (!estTest(ennemi) && c != null && Regles.capituleCamp(d, c, Conflits.camp(c, ennemi.id))) {
			server.getPlayerList().broadcastSystemMessage(Msg.error(
					Tr.f("%s, qui a capitulé, se voit imposer la paix par %s.", ennemi.officialName(), moi.officialName())), false);
			// A camp that has capitulated signs at once. The timestamp of the proposal just stored
			// is passed so that the freshness check succeeds.
			return accepter(null, ennemi, moi, g.propositions.get(GuerreData.cle(moi.id, ennemi.id)).quand());
		}
		// L'ennemi de test accepte aussitôt.
		return estTest(ennemi)
				? accepter(null, ennemi, moi, g.propositions.get(GuerreData.cle(moi.id, ennemi.id)).quand()) : null;
	}

	/** Accepte la paix. {@code sp} = chef qui clique dans l'UI ; {@code null} = signature automatique
	 *  (camp capitulé ou ennemi de test). */
	public static String accepter(ServerPlayer sp, Nation moi, Nation de, long quand) {
		NationData d = nations();
		if (sp != null && !moi.atLeast(sp.getUUID(), Rank.CHEF)) return "Seul le chef accepte une paix aux conditions de l'ennemi.";
		GuerreData g = data();
		GuerreData.Proposition x = g.propositions.get(GuerreData.cle(de.id, moi.id));
		if (x == null) return "Cette proposition n'existe plus.";
		// La proposition signée doit être celle qui a été lue.
		if (x.quand() != quand) return "La proposition a changé : relisez-la avant d'accepter.";
		// Revalidation : les territoires peuvent avoir changé de mains depuis.
		String err = valider(d, de, moi, x.etats(), x.fantoche(), x.reparations());
		if (err != null) {
			g.propositions.remove(GuerreData.cle(de.id, moi.id)); g.setDirty();
			return Tr.f("Proposition caduque : %s", err);
		}
		Conflits.Conflit c = Conflits.entreChefs(d, de.id, moi.id);
		g.propositions.remove(GuerreData.cle(de.id, moi.id));
		long now = System.currentTimeMillis();
		List<String> annexes = new ArrayList<>();
		Etats etats = Etats.get();
		// Capitulation : signature automatique d'un camp capitulé, jamais pour l'ennemi de test.
		boolean capitulation = sp == null && !estTest(moi) && c != null && Regles.capituleCamp(d, c, Conflits.camp(c, moi.id));
		for (int st : x.etats()) {
			Nation owner = d.ownerOfState(st);
			// Receveur : l'occupant du camp vainqueur s'il y en a un, sinon le signataire.
			Nation recoit = receveur(d, c, de, st);
			// A failed transfer skips the State without stopping the rest of the peace.
			if (owner == null || !WarHooks.transferState(d, owner, recoit, st)) {
				PaxGuerre.LOGGER.warn("Annexion de l'État {} impossible (propriétaire changé ?)", st); continue;
			}
			g.occupations.remove(st);
			for (long ch : etats.chunksDe(st)) {
				Map<Long, BlockState> m = g.journal.remove(ch);
				// A ceded State's journal is dropped and the size counter adjusted, so it will not
				// be restored for its new owner.
				if (m != null) g.taille -= m.size(); // l'État cédé ne se restaure pas
			}
			Etat e = etats.parId(st);
			if (e != null) annexes.add(recoit.id.equals(de.id) ? e.nom()
					: Tr.f("%s (à %s)", e.nom(), recoit.shortName()));
		}
		// Réparations : pourcentage de la trésorerie du vaincu, versé au vainqueur.
		if (x.reparations() > 0) {
			// Both treasuries are settled up to now before the percentage is taken.
			Money.settle(moi, now);
			Money.settle(de, now);
			if (!Double.isNaN(moi.treasury) && moi.treasury > 0) {
				// Rounded down: a treasury of 1234.5 at 10 % pays 123.
				double somme = Math.floor(moi.treasury * x.reparations() / 100.0);
				moi.treasury -= somme;
				if (!Double.isNaN(de.treasury)) de.treasury += somme;
				server.getPlayerList().broadcastSystemMessage(Msg.info(
						Tr.f("%s verse %s pax de réparations à %s.",
						moi.officialName(), (long) somme, de.officialName())), false);
			}
		}
		Conflits.paix(de, moi, annexes, x.fantoche(), x.reparations(), capitulation);
		finirGuerre(d, c, de, moi);
		// The puppet is set up after the war ends. A refusal only logs and does not cancel the
		// peace.
		if (x.fantoche()) { // fantoche seulement si puppetCheck l'autorise
			String pc = VassalService.puppetCheck(d, de, moi);
			if (pc == null) VassalService.makePuppet(server, d, de, moi, now);
			else PaxGuerre.LOGGER.warn("Fantoche refusé à la paix : {}", pc);
		}
		d.setDirty();
		g.setDirty();
		server.getPlayerList().broadcastSystemMessage(Msg.ok(Tr.f(
				"Paix signée entre %s et %s.%s", de.officialName(), moi.officialName(),
				annexes.isEmpty() ? "" : Tr.f(" Annexion : %s.", String.join(", ", annexes)))), false);
		// Runs right away so that occupations are purged and restoration is queued without waiting
		// for the next pass.
		nettoyer();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) GuerreVue.rafraichir(p); // rafraîchit la vue de tous
		return null;
	}

	/** Met fin au conflit : paix entre toutes ses paires, puis purge des occupations et captures
	 *  entre ses membres. */
	static void finirGuerre(NationData d, Conflits.Conflit c, Nation a, Nation b) {
		GuerreData g = data();
		Set<UUID> tous = new HashSet<>();
		tous.add(a.id); tous.add(b.id);
		if (c != null) {
			tous.addAll(c.camps.keySet());
			for (String k : new ArrayList<>(c.paires)) {
				// Pair keys have the form "uuid|uuid".
				String[] ab = k.split("\\|");
				UUID x = UUID.fromString(ab[0]), y = UUID.fromString(ab[1]);
				String pk = GuerreData.paire(x, y);
				// Every pair except the signing one is marked as signed.
				if (!pk.equals(GuerreData.paire(a.id, b.id))) c.signees.add(pk);
				d.diplomacy().makePeace(x, y);
			}
		}
		d.diplomacy().makePeace(a.id, b.id);
		// Only occupations between members of the same conflict end. Other wars keep theirs.
		g.occupations.entrySet().removeIf(en -> {
			Nation o = d.ownerOfState(en.getKey());
			return o != null && tous.contains(o.id) && tous.contains(en.getValue());
		});
		g.captures.entrySet().removeIf(en -> {
			Nation t = tenant(d, en.getKey());
			return t != null && tous.contains(t.id) && tous.contains(en.getValue().nation);
		});
	}

	/* ---- paix blanche ---- */

	/** Paix blanche imposée par le défenseur, sans annexion ni réparation. Garde « ministre ou plus ». */
	public static String imposerBlanche(ServerPlayer sp, Nation moi, Nation ennemi) {
		if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE)) return "Seuls le chef et les ministres négocient la paix.";
		return imposerBlanche(moi, ennemi);
	}

	static String imposerBlanche(Nation moi, Nation ennemi) {
		NationData d = nations();
		Diplomacy dip = d.diplomacy();
		if (dip.war(moi.id, ennemi.id) == null) return "Vous n'êtes pas en guerre avec cette nation.";
		if (dip.vassals().overlord(moi.id) != null || dip.vassals().overlord(ennemi.id) != null)
			return "Un fantoche ne négocie pas la paix : c'est son suzerain qui la signe.";
		// Negative: never allowed. Positive: the delay still to wait. Zero: allowed now.
		long p = Regles.protection(d, moi, ennemi);
		if (p < 0) return "Impossible : seul le défenseur l'impose, et seulement si l'attaquant " +
				"n'occupe aucun de ses États.";
		if (p > 0) return Tr.f("Pas encore : possible %s si l'attaquant n'occupe toujours rien.", Regles.dans(p));
		Conflits.Conflit c = Conflits.entreChefs(d, moi.id, ennemi.id);
		// A conflict that exists without a link between chiefs means only the defending chief can
		// end the whole war.
		if (c == null && Conflits.de(moi.id, ennemi.id) != null)
			return "Seul le chef du camp défenseur impose la paix blanche à toute la guerre.";
		Conflits.blancheImposee(moi, ennemi);
		GuerreData g = data();
		g.propositions.remove(GuerreData.cle(moi.id, ennemi.id));
		g.propositions.remove(GuerreData.cle(ennemi.id, moi.id));
		// With no conflict between chiefs, peace covers only this pair.
		finirGuerre(d, c, moi, ennemi);
		d.setDirty();
		g.setDirty();
		server.getPlayerList().broadcastSystemMessage(Msg.ok(Tr.f(
				"%s impose la paix blanche à %s, qui n'a pris aucun État en %s jours de guerre.",
				moi.officialName(), ennemi.officialName(), GConfig.get(GConfig.PROTECTION_JOURS))), false);
		nettoyer();
		// Rafraîchit la vue des membres des deux nations.
		for (ServerPlayer x : server.getPlayerList().getPlayers())
			if (moi.isMember(x.getUUID()) || ennemi.isMember(x.getUUID()))
				GuerreVue.rafraichir(x);
		return null;
	}

	/** Refuse une proposition. */
	public static String refuser(ServerPlayer sp, Nation moi, Nation de) {
		if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE)) return "Seuls le chef et les ministres négocient la paix.";
		GuerreData g = data();
		if (g.propositions.remove(GuerreData.cle(de.id, moi.id)) == null) return "Cette proposition n'existe plus.";
		g.setDirty();
		for (ServerPlayer p : server.getPlayerList().getPlayers())
			if (de.atLeast(p.getUUID(), Rank.MINISTRE)) {
				p.sendSystemMessage(Msg.error(Tr.f("%s refuse votre proposition de paix.", moi.officialName())));
				GuerreVue.rafraichir(p);
			}
		return null;
	}

	/** Anti-spam : vrai si la dernière action du joueur date de moins de 300 ms. */
	static boolean tropVite(ServerPlayer sp) {
		long now = System.currentTimeMillis();
		// The time is recorded even when the action is refused. Clicks less than 300 ms apart keep
		// being refused for as long as they continue.
		Long last = DERNIERE_ACTION.put(sp.getUUID(), now);
		return last != null && now - last < 300;
	}
}
