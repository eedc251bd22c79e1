package fr.beltavan.territoires.camp;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import fr.beltavan.guerre.war.Bareme;
import fr.beltavan.guerre.war.GuerreService;
import fr.beltavan.guerre.war.Mercenaires;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.lits.Lits;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Tr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CAMPS DE GUERRE. Une nation EN GUERRE (préavis écoulé) pose un « Poste de commandement » DANS
 * un État qu'elle tient, SUR LE FRONT (État voisin d'un État tenu par l'ennemi), à
 * {@code paxcamps.distancePointMin} blocs au moins de tout point de contrôle ennemi voisin.
 * À sa mort, un combattant de la nation peut réapparaître au camp après
 * {@code paxcamps.attenteSecondes} secondes.
 *
 * <ul>
 *   <li>Une nation = UN camp. Sa destruction par l'ennemi impose une interdiction de pose
 *       ({@code paxcamps.interdictionMinutes}) et rapporte {@code paxcamps.pointsDestruction}
 *       points de guerre à la nation du destructeur.</li>
 *   <li>Le camp est levé si la nation n'est plus en guerre, si l'État où il se trouve change de
 *       tenant, ou si le poste a disparu.</li>
 * </ul>
 * Persistance dans les données du monde ({@code paxterritoires_camps}) ; réglages dans
 * {@code paxcamps.toml}.
 */
public final class CampsGuerre {
	/**
	 * Static holder only: all state lives in Donnees, the static config fields and MORTS.
	 */
	private CampsGuerre() {}
	private static final Logger LOG = LoggerFactory.getLogger("PaxCamps");

	/** @param pos position du bloc ; @param dim dimension du camp. */
	public record Camp(BlockPos pos, String dim, int etat, long depuis) {}

	/**
	 * World save data on the overworld storage, so there is one instance for the whole server.
	 * Both maps are keyed by nation UUID, which is what limits a nation to a single camp.
	 */
	public static final class Donnees extends SavedData {
		/** nation → son camp. */
		final Map<UUID, Camp> camps = new HashMap<>();
		/** nation → instant à partir duquel re-poser est autorisé (destruction ennemie). */
		final Map<UUID, Long> interdits = new HashMap<>();

		static Donnees get(MinecraftServer s) {
			// The name "paxterritoires_camps" must not change, or existing saves stop loading.
			// With no save yet, an empty instance is created.
			return s.overworld().getDataStorage().computeIfAbsent(
					new SavedData.Factory<>(Donnees::new, Donnees::load), "paxterritoires_camps");
		}

		/**
		 * Keys written here ("n", "pos", "dim", "etat", "depuis", "t") must stay in step with
		 * load(). Positions are packed with BlockPos.asLong.
		 */
		@Override public CompoundTag save(CompoundTag tag,
				HolderLookup.Provider reg) {
			ListTag l = new ListTag();
			camps.forEach((n, c) -> {
				CompoundTag t = new CompoundTag();
				t.putUUID("n", n); t.putLong("pos", c.pos().asLong());
				t.putString("dim", c.dim());
				t.putInt("etat", c.etat()); t.putLong("depuis", c.depuis());
				l.add(t);
			});
			tag.put("camps", l);
			ListTag i = new ListTag();
			interdits.forEach((n, t) -> {
				CompoundTag x = new CompoundTag();
				x.putUUID("n", n); x.putLong("t", t); i.add(x);
			});
			tag.put("interdits", i);
			return tag;
		}

		/**
		 * A missing or differently typed list reads back as empty, so a save without "interdits"
		 * loads with no bans. Expired bans are kept; refus() ignores them because it compares
		 * against now.
		 */
		static Donnees load(CompoundTag tag, HolderLookup.Provider reg) {
			Donnees d = new Donnees();
			for (Tag x : tag.getList("camps", Tag.TAG_COMPOUND)) {
				CompoundTag t = (CompoundTag) x;
				d.camps.put(t.getUUID("n"), new Camp(BlockPos.of(t.getLong("pos")),
						t.getString("dim"),
						t.getInt("etat"), t.getLong("depuis")));
			}
			for (Tag x : tag.getList("interdits", Tag.TAG_COMPOUND)) {
				CompoundTag t = (CompoundTag) x;
				d.interdits.put(t.getUUID("n"), t.getLong("t"));
			}
			return d;
		}
	}

	// ------------------------------------------------------------------ config TOML

	static boolean actif = true;
	/** Délai (secondes) entre la mort et le droit de réapparaître au camp. */
	public static int attenteSecondes = 30;
	/**
	 * Defaults repeat those written by def() below. If the file cannot be read, the fields keep
	 * their current values.
	 */
	static int distancePointMin = 300;
	static int interdictionMinutes = 60;
	static double pointsDestruction = 10.0;

	static void charger() {
		// Les valeurs par défaut ne s'appliquent qu'aux clés absentes du fichier.
		Path p = FMLPaths.CONFIGDIR.get().resolve("paxcamps.toml");
		try (CommentedFileConfig c = CommentedFileConfig.builder(p).sync()
				.preserveInsertionOrder().build()) {
			c.load();
			def(c, "actif", true, " Camps de guerre (bloc « Poste de commandement ») : "
					+ "réapparition près du front pendant une guerre.");
			def(c, "attenteSecondes", 30, " Attente après la mort avant de pouvoir réapparaître au camp.");
			def(c, "distancePointMin", 300, " Distance minimale (blocs) entre le camp et le point de "
					+ "contrôle de toute région ennemie voisine.");
			def(c, "interdictionMinutes", 60, " Après la destruction du camp par l'ennemi, "
					+ "temps avant de pouvoir en poser un nouveau.");
			def(c, "pointsDestruction", 10.0, " Points de guerre gagnés par la nation qui détruit "
					+ "un camp ennemi.");
			c.save();
			actif = (Boolean) c.get("actif");
			// The wait is clamped to 0..600 s. The other values are only floored at 0. A value of
			// the wrong type throws inside the try, and fields assigned before it keep their new
			// values.
			attenteSecondes = Math.max(0, Math.min(600, ((Number) c.get("attenteSecondes")).intValue()));
			distancePointMin = Math.max(0, ((Number) c.get("distancePointMin")).intValue());
			interdictionMinutes = Math.max(0, ((Number) c.get("interdictionMinutes")).intValue());
			pointsDestruction = Math.max(0.0, ((Number) c.get("pointsDestruction")).doubleValue());
		} catch (RuntimeException ex) {
			LOG.warn("paxcamps.toml illisible, valeurs par défaut : {}", ex.toString());
		}
	}

	/** Pose une valeur par défaut et son commentaire sans toucher aux options existantes. */
	private static void def(CommentedFileConfig c, String k, Object v, String comment) {
		// The value is written only when the key is absent, but the comment is rewritten on every
		// load.
		if (!c.contains(k)) c.set(k, v);
		c.setComment(k, comment);
	}

	// ------------------------------------------------------------------ messages

	/** Préfixe [Pax] en or + texte coloré (mis en forme par {@link Tr}). */
	static Component msg(ChatFormatting f, String fmt, Object... a) {
		// With no arguments, a text already accepted by Tr.encoded is passed through unchanged.
		// This keeps reasons prepared with Tr.f (see onTick) from being formatted twice.
		String t = a.length == 0 && Tr.encoded(fmt) ? fmt
				: Tr.f(fmt, a);
		return Component.literal("[Pax] ").withStyle(ChatFormatting.GOLD)
				.append(Tr.c(t).withStyle(f));
	}

	static String nomEtat(int id) {
		// Gives "?" while states are not loaded or the id is unknown.
		Etat e = Etats.estCharge() ? Etats.get().parId(id) : null;
		return e == null ? "?" : e.nom();
	}

	// ------------------------------------------------------------------ éligibilité de pose

	/** Validation de la pose ; {@code null} = OK, sinon le motif (message chat). */
	static String refus(ServerPlayer sp, Nation n, BlockPos pos, Level lvl) {
		MinecraftServer s = sp.getServer();
		NationData d = NationData.get(s);
		long now = System.currentTimeMillis();
		if (!actif) return Tr.f("Les camps de guerre sont désactivés sur ce serveur.");
		if (n == null) return Tr.f("Il faut une nation pour poser un camp de guerre.");
		if (!n.atLeast(sp.getUUID(), Rank.MINISTRE))
			return Tr.f("Seuls le chef et les ministres posent le camp de guerre.");
		Diplomacy dip = d.diplomacy();
		if (!dip.atWarAny(n.id, now))
			return Tr.f("Un camp de guerre se pose seulement pendant une guerre (préavis écoulé).");
		if (lvl.dimension() != Level.OVERWORLD || !Etats.estCharge())
			return Tr.f("Pas de camp de guerre dans cette dimension.");
		Donnees g = Donnees.get(s);
		Long interdit = g.interdits.get(n.id);
		if (interdit != null && interdit > now)
			return Tr.f("Votre dernier camp a été détruit : nouveau camp possible dans %s min.",
					(interdit - now + 59999L) / 60000L);
		Camp c = g.camps.get(n.id);
		if (c != null)
			return Tr.f("Votre nation a déjà un camp de guerre (%s, %s %s %s) : cassez-le d'abord.",
					nomEtat(c.etat()), c.pos().getX(), c.pos().getY(), c.pos().getZ());
		int st = Etats.get().idDuChunk(new ChunkPos(pos));
		// Id 0 means the chunk belongs to no state.
		if (st == 0) return Tr.f("Le camp doit être posé dans un État (pas en mer).");
		Nation tenant = GuerreService.tenant(d, st);
		if (tenant == null || !tenant.id.equals(n.id))
			return Tr.f("Le camp doit être posé dans un État tenu par votre nation "
					+ "(à vous et libre, ou occupé par vous).");
		// front : un voisin tenu par une nation en GUERRE contre nous
		Etat e = Etats.get().parId(st);
		boolean front = false;
		// Every neighbour held by a nation at war with us must be far enough away. One point that
		// is too close rejects the spot even if another neighbour qualifies. Neighbours with no
		// holder, or not at war with us, do not make a front.
		for (int v : e.voisins()) {
			Nation t = GuerreService.tenant(d, v);
			if (t == null || t.id.equals(n.id) || !dip.atWar(n.id, t.id, now)) continue;
			front = true;
			int[] p = GuerreService.point(v); // [x, z] du point de contrôle de l'État voisin
			double dx = p[0] - pos.getX(), dz = p[1] - pos.getZ();
			// Squared distances avoid a sqrt. The double cast keeps distancePointMin² from
			// overflowing int (300 gives 90 000; int overflows above 46 340).
			if (dx * dx + dz * dz < (double) distancePointMin * distancePointMin)
				return Tr.f("Trop près du point de contrôle de %s (%s blocs, il en faut %s).",
						nomEtat(v), (int) Math.sqrt(dx * dx + dz * dz), distancePointMin);
		}
		if (!front) return Tr.f("Le camp doit être sur le front : dans un État voisin "
				+ "d'un État tenu par l'ennemi.");
		return null;
	}

	// ------------------------------------------------------------------ services (réapparition)

	/** Camp de réapparition du joueur (sa nation de combat a un camp ET est en guerre), sinon null. */
	public static Camp campDe(ServerPlayer sp) {
		// Uses the combat nation, so mercenaries share their employer's camp. The war check covers
		// the up-to-100-tick gap before onTick lifts a camp at peace.
		if (!actif || sp.getServer() == null) return null;
		NationData d = NationData.get(sp.getServer());
		Nation n = Mercenaires.combattant(d, sp.getUUID());
		if (n == null) return null;
		Camp c = Donnees.get(sp.getServer()).camps.get(n.id);
		return c == null || !d.diplomacy().atWarAny(n.id, System.currentTimeMillis()) ? null : c;
	}

	public static String nomCamp(Camp c) { return nomEtat(c.etat()); }

	/** Secondes restantes avant le droit de réapparaître au camp (0 = autorisé). */
	public static int attente(ServerPlayer sp) {
		Long m = MORTS.get(sp.getUUID());
		if (m == null) return 0;
		// A death at t with a 30 s wait allows respawn at t+30 000 ms. The remainder rounds up, so
		// 1 ms left still reports 1 s.
		long reste = m + attenteSecondes * 1000L - System.currentTimeMillis();
		return reste <= 0 ? 0 : (int) ((reste + 999) / 1000);
	}

	/** Instants (ms) de mort en mémoire, par joueur. */
	static final Map<UUID, Long> MORTS = new ConcurrentHashMap<>();

	/** Point d'apparition libre autour du bloc (null si bloc absent ou aucune place). */
	public static Vec3 apparition(MinecraftServer s, Camp c) {
		// Always searches the overworld; the dim field is not read. Returns null when the command
		// post is no longer at the stored position.
		ServerLevel lvl = s.overworld();
		if (!lvl.getBlockState(c.pos()).is(CampsRegistre.BLOC)) return null;
		// Searches square rings of radius 1 to 4, nearest first. In each column it tries heights
		// +1 down to -2. A spot needs a sturdy, dry top face below and two free, dry blocks for
		// the player's height.
		for (int r = 1; r <= 4; r++)
			for (int dx = -r; dx <= r; dx++)
				for (int dz = -r; dz <= r; dz++) {
					// Keeps only cells on the ring's border. Ring r has 8r cells, so 80 columns
					// are tried in all.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					for (int dy = 1; dy >= -2; dy--) {
						BlockPos p = c.pos().offset(dx, dy, dz);
						BlockState sol = lvl.getBlockState(p.below());
						if (sol.isFaceSturdy(lvl, p.below(), Direction.UP)
								&& lvl.getFluidState(p.below()).isEmpty()
								&& lvl.getBlockState(p).getCollisionShape(lvl, p).isEmpty()
								&& lvl.getBlockState(p.above()).getCollisionShape(lvl, p.above()).isEmpty()
								&& lvl.getFluidState(p).isEmpty())
							return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
					}
				}
		return null;
	}

	/** Envoie un message aux joueurs connectés qui combattent pour la nation (et rafraîchit leurs lits). */
	static void prevenirNation(MinecraftServer s, Nation n, Component m) {
		// Recipients are chosen by combat nation, so mercenaries are told too.
		for (ServerPlayer p : s.getPlayerList().getPlayers()) {
			Nation x = Mercenaires.combattant(NationData.get(s), p.getUUID());
			if (x == null || !x.id.equals(n.id)) continue;
			p.sendSystemMessage(m);
			Lits.rafraichir(p);
		}
	}

	/**
	 * Retire un camp. {@code casserBloc} : si le bloc est chargé et présent, il est remplacé par
	 * de l'air et l'objet est lâché sur place ; sinon les blocs ne changent pas.
	 */
	static void retirer(MinecraftServer s, UUID nation, boolean casserBloc) {
		Donnees g = Donnees.get(s);
		Camp c = g.camps.remove(nation);
		// Marked dirty even when the nation had no camp.
		g.setDirty();
		if (c != null && casserBloc) {
			ServerLevel lvl = s.overworld();
			// Does not load the chunk. An unloaded post stays in the world with no record, and
			// breaking it later does nothing in onBreak.
			if (lvl.isLoaded(c.pos()) && lvl.getBlockState(c.pos()).is(CampsRegistre.BLOC)) {
				// Flag 3 updates neighbours and sends the change to clients. The item is then
				// dropped so the post is given back.
				lvl.setBlock(c.pos(), Blocks.AIR.defaultBlockState(), 3);
				Block.popResource(lvl, c.pos(),
						new ItemStack(CampsRegistre.OBJET));
			}
		}
	}

	// ------------------------------------------------------------------ événements

	@EventBusSubscriber(modid = "paxterritoires")
	public static final class Evenements {

		@SubscribeEvent static void onStart(ServerStartingEvent e) {
			charger();
			MORTS.clear();
		}

		/** Mémorise la mort (début de l'attente avant réapparition au camp). */
		@SubscribeEvent static void onDeath(LivingDeathEvent e) {
			// Every player death is recorded, whatever their nation.
			if (e.getEntity() instanceof ServerPlayer sp)
				MORTS.put(sp.getUUID(), System.currentTimeMillis());
		}

		/** Pose du poste de commandement : validation + rattachement à la nation. */
		@SubscribeEvent(priority = EventPriority.LOW)
		static void onPlace(BlockEvent.EntityPlaceEvent e) {
			if (e.isCanceled() || !e.getPlacedBlock().is(CampsRegistre.BLOC)) return;
			if (!(e.getEntity() instanceof ServerPlayer sp)) return;
			MinecraftServer s = sp.getServer();
			// Placement uses membership (ofPlayer), not combat nation, so a mercenary cannot place
			// a camp for an employer.
			Nation n = NationData.get(s).ofPlayer(sp.getUUID());
			String r = refus(sp, n, e.getPos(), sp.level());
			if (r != null) {
				e.setCanceled(true);
				sp.sendSystemMessage(Component.literal("[Pax] ").withStyle(ChatFormatting.GOLD)
						.append(Tr.c(r).withStyle(ChatFormatting.RED)));
				return;
			}
			// refus() has already ensured that n is non-null and that this state is non-zero and
			// held by n.
			int st = Etats.get().idDuChunk(new ChunkPos(e.getPos()));
			Donnees g = Donnees.get(s);
			// immutable() stops a mutable event position from being stored.
			g.camps.put(n.id, new Camp(e.getPos().immutable(), Level.OVERWORLD.location().toString(),
					st, System.currentTimeMillis()));
			g.setDirty();
			prevenirNation(s, n, msg(ChatFormatting.GREEN, "⛺ Camp de guerre établi à %s (%s %s %s) : "
					+ "à votre mort, « Camp de guerre » vous y fait réapparaître (après %s s).",
					CampsGuerre.nomEtat(st), e.getPos().getX(), e.getPos().getY(), e.getPos().getZ(),
					attenteSecondes));
		}

		/** Destruction du poste : par un ennemi en guerre → interdiction + points + annonces ; sinon simple démontage. */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		static void onBreak(BlockEvent.BreakEvent e) {
			if (e.isCanceled() || !e.getState().is(CampsRegistre.BLOC)) return;
			if (!(e.getPlayer() instanceof ServerPlayer sp)) return;
			MinecraftServer s = sp.getServer();
			Donnees g = Donnees.get(s);
			UUID proprio = null;
			// Owner is found by position only; dimension is not compared.
			for (Map.Entry<UUID, Camp> en : g.camps.entrySet())
				if (en.getValue().pos().equals(e.getPos())) proprio = en.getKey();
			if (proprio == null) return;
			NationData d = NationData.get(s);
			Nation n = d.byId(proprio);
			Nation casseur = Mercenaires.combattant(d, sp.getUUID());
			// Any uncancelled break by a player ends the camp, whoever breaks it.
			g.camps.remove(proprio);
			boolean ennemi = n != null && casseur != null && !casseur.id.equals(n.id)
					&& d.diplomacy().atWar(casseur.id, n.id, System.currentTimeMillis());
			if (ennemi) {
				// Long arithmetic: 60 min gives now + 3 600 000 ms.
				g.interdits.put(proprio, System.currentTimeMillis() + interdictionMinutes * 60000L);
				if (pointsDestruction > 0)
					Bareme.ajouter(casseur, n, 2, pointsDestruction, sp,
							Tr.f("camp de guerre de %s détruit", n.officialName()));
				s.getPlayerList().broadcastSystemMessage(msg(ChatFormatting.YELLOW,
						"⛺ Le camp de guerre de %s a été détruit par %s.",
						n.officialName(), casseur.officialName()), false);
				prevenirNation(s, n, msg(ChatFormatting.RED,
						"⛺ Votre camp de guerre est détruit : nouveau camp possible dans %s min.",
						interdictionMinutes));
			} else if (n != null) {
				// casseur sans guerre contre la nation (ou de la nation) : aucune interdiction
				prevenirNation(s, n, msg(ChatFormatting.GRAY, "⛺ Camp de guerre démonté."));
			}
			g.setDirty();
		}

		// léger : toutes les 100 ticks, purge des camps obsolètes (paix, État perdu, poste disparu)
		private static int ticks;
		@SubscribeEvent static void onTick(ServerTickEvent.Post e) {
			// Every 100 ticks, about 5 s at 20 TPS.
			if (++ticks % 100 != 0) return;
			MinecraftServer s = e.getServer();
			Donnees g = Donnees.get(s);
			if (g.camps.isEmpty()) return;
			NationData d = NationData.get(s);
			long now = System.currentTimeMillis();
			// Iterates over a copy because retirer() removes from camps during the loop.
			for (Map.Entry<UUID, Camp> en : new ArrayList<>(g.camps.entrySet())) {
				Nation n = d.byId(en.getKey());
				Camp c = en.getValue();
				String raison = null;
				// A vanished nation gets a reason with no text, so its camp is removed without a
				// message.
				if (n == null) raison = "";
				else if (!d.diplomacy().atWarAny(n.id, now))
					raison = "⛺ La paix est revenue : le camp de guerre est levé (le poste est rendu sur place).";
				else {
					// While states are not loaded, t = n, which skips the loss check. A state with
					// no holder does not lift the camp.
					Nation t = Etats.estCharge() ? GuerreService.tenant(d, c.etat()) : n;
					if (t != null && !t.id.equals(n.id))
						raison = Tr.f("⛺ %s est perdu : votre camp de guerre tombe.", nomEtat(c.etat()));
					else if (s.overworld().isLoaded(c.pos())
							&& !s.overworld().getBlockState(c.pos()).is(CampsRegistre.BLOC))
						raison = "⛺ Le poste de commandement a disparu : plus de camp de guerre.";
				}
				if (raison != null) {
					retirer(s, en.getKey(), true);
					if (n != null && !raison.isEmpty()) prevenirNation(s, n, msg(ChatFormatting.GRAY, raison));
				}
			}
		}

		@SubscribeEvent static void onCommands(RegisterCommandsEvent e) {
			e.getDispatcher().register(Commands.literal("guerre")
					.then(Commands.literal("camp").executes(c -> {
						ServerPlayer sp = c.getSource().getPlayer();
						// Run from the console, the command does nothing and returns 0.
						if (sp == null) return 0;
						Camp camp = campDe(sp);
						if (camp == null)
							sp.sendSystemMessage(msg(ChatFormatting.GRAY,
									"Pas de camp de guerre. En guerre, le chef ou un ministre pose "
									+ "un « Poste de commandement » dans un État tenu par la nation, "
									+ "sur le front, à %s blocs au moins des points de contrôle ennemis.",
									distancePointMin));
						else
							sp.sendSystemMessage(msg(ChatFormatting.GREEN,
									"⛺ Camp de guerre : %s (%s %s %s). Réapparition possible %s s après la mort.",
									nomEtat(camp.etat()), camp.pos().getX(), camp.pos().getY(),
									camp.pos().getZ(), attenteSecondes));
						return 1;
					})));
		}
	}
}
