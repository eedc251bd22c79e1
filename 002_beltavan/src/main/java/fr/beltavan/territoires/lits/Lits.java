/*
 * Keeps, for each player, a list of respawn beds recorded when they sleep, saves it in the
 * overworld's saved data, and decides where the player respawns. onSetSpawn records a bed or parks
 * it in EN_ATTENTE until /lits remplacer picks a slot. Death, login and every change push the list
 * to the client through envoyer; the client's choice comes back into CHOIX. onRespawnPos consumes
 * that choice, computes a Cible and stores it in CIBLES. onRespawn then consumes CIBLES, teleports
 * the player and registers a 40-tick Recalage that onTick enforces.
 */
package fr.beltavan.territoires.lits;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import fr.beltavan.territoires.camp.CampsGuerre;
import fr.beltavan.territoires.client.LitsMort;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lits de réapparition.
 *
 * <p>Dormir dans un lit l'enregistre (jusqu'à {@code maxLits}) : le joueur choisit où
 * réapparaître sur l'écran de mort. Les lits se retrouvent et se gèrent avec la
 * commande {@code /lits}.
 */
public final class Lits {

    /**
     * Static holder only; every member is static, so no instance is ever created.
     */
    private Lits() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxLits");
    /**
     * Overwritten by charger from paxlits.toml and clamped to 1..8, the same range the /lits
     * numero arguments accept.
     */
    static int maxLits = 3;
    static boolean capitaleAleatoire = true;
    /**
     * Number of random columns capitale tries in already loaded chunks; charger clamps it to
     * 5..500.
     */
    static int tentatives = 60;

    /** Choix de réapparition communiqué par l'écran de mort (uuid → index du lit, 98 camp, 99 capitale). */
    static final Map<UUID, Integer> CHOIX = new ConcurrentHashMap<>();
    /** Nouveau lit en attente, le temps de décider lequel remplacer. */
    static final Map<UUID, Entree> EN_ATTENTE = new HashMap<>();
    /**
     * Lieu de réapparition décidé par {@link PlayerRespawnPositionEvent}, retenu jusqu'à
     * {@link PlayerEvent.PlayerRespawnEvent} qui force la position finale.
     */
    static final Map<UUID, Cible> CIBLES = new HashMap<>();

    /**
     * A resolved respawn: the level, the feet position and the yaw; the pitch is always applied as
     * 0.
     */
    record Cible(net.minecraft.server.level.ServerLevel level, Vec3 pos, float yaw) {}

    /** Remet le joueur sur sa cible s'il est dans une autre dimension ou à plus de 2 blocs. */
    static void replacer(ServerPlayer sp, Cible c) {
        // Levels are compared by identity; a squared distance above 4.0 means the player is more
        // than 2 blocks from the target.
        if (sp.level() != c.level || sp.position().distanceToSqr(c.pos) > 4.0) {
            // Logging only happens when the JVM runs with the system property paxlits.debug set to
            // true.
            if (Boolean.getBoolean("paxlits.debug")) LOG.info("PAXLITS recalage {} -> {}", sp.position(), c.pos);
            sp.teleportTo(c.level, c.pos.x, c.pos.y, c.pos.z, c.yaw, 0f);
        }
    }

    /**
     * Joueurs à remettre sur leur cible : on les re-pose pendant ~2 s (40 ticks) après
     * la réapparition.
     */
    static final class Recalage {
        /**
         * reste counts remaining server ticks and is decremented once per tick in onTick.
         */
        final Cible cible; int reste;
        Recalage(Cible c, int n) { cible = c; reste = n; }
    }

    /**
     * Concurrent map, entries removed inside onTick's removeIf once the player leaves or the
     * countdown ends.
     */
    static final Map<UUID, Recalage> RECALER = new ConcurrentHashMap<>();

    /**
     * Mutable: nom is rewritten by nommer and remplacer. pos is always the bed's head half,
     * because onSetSpawn converts the foot. dim is the dimension id as a string, matched against
     * level ids in lit().
     */
    static final class Entree {
        String nom;
        BlockPos pos;
        String dim;

        Entree(String nom, BlockPos pos, String dim) {
            this.nom = nom;
            this.pos = pos;
            this.dim = dim;
        }
    }

    /** Lits de tous les joueurs, persistés dans la save. */
    public static final class Donnees extends SavedData {
        /**
         * Lists are created lazily by de, so a player who has never slept gets an empty list, and
         * empty lists are skipped on save.
         */
        final Map<UUID, List<Entree>> lits = new HashMap<>();

        static Donnees get(MinecraftServer s) {
            // Stored once, on the overworld's data storage, under a single key, so beds in every
            // dimension share this one object.
            return s.overworld().getDataStorage().computeIfAbsent(new Factory<>(Donnees::new, Donnees::load), "paxterritoires_lits");
        }

        /**
         * Returns the live list, not a copy; any caller that changes it must call setDirty or the
         * change is not saved.
         */
        List<Entree> de(UUID u) {
            return lits.computeIfAbsent(u, k -> new ArrayList<>());
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag all = new ListTag();
            lits.forEach((u, l) -> {
                // Players with no beds left are left out of the save entirely rather than written
                // as an empty list.
                if (l.isEmpty()) return;
                CompoundTag p = new CompoundTag();
                p.putUUID("u", u);
                ListTag ls = new ListTag();
                for (Entree e : l) {
                    CompoundTag t = new CompoundTag();
                    t.putString("nom", e.nom);
                    // The position is stored as BlockPos's packed long and restored with
                    // BlockPos.of in load.
                    t.putLong("pos", e.pos.asLong());
                    t.putString("dim", e.dim);
                    ls.add(t);
                }
                p.put("lits", ls);
                all.add(p);
            });
            tag.put("joueurs", all);
            return tag;
        }

        static Donnees load(CompoundTag tag, HolderLookup.Provider reg) {
            Donnees d = new Donnees();
            // 10 is the NBT compound tag type, so only compound entries are read from the list.
            for (Tag joueurTag : tag.getList("joueurs", 10)) {
                CompoundTag p = (CompoundTag) joueurTag;
                List<Entree> l = new ArrayList<>();
                for (Tag litTag : p.getList("lits", 10)) {
                    CompoundTag t = (CompoundTag) litTag;
                    l.add(new Entree(t.getString("nom"), BlockPos.of(t.getLong("pos")), t.getString("dim")));
                }
                // If a UUID appears twice in the tag, the later list replaces the earlier one.
                d.lits.put(p.getUUID("u"), l);
            }
            return d;
        }
    }

    /**
     * Reads paxlits.toml, or creates it, writes any missing key with its default, refreshes each
     * comment and saves before reading. On a RuntimeException, such as a value of the wrong type,
     * fields not yet assigned keep their previous values.
     */
    static void charger() {
        Path p = FMLPaths.CONFIGDIR.get().resolve("paxlits.toml");
        try (CommentedFileConfig c = CommentedFileConfig.builder(p).sync().preserveInsertionOrder().build()) {
            c.load();
            def(c, "maxLits", 3, " Nombre de lits qu'un joueur peut garder (chacun nommé, choisi sur l'écran de mort).");
            def(c, "capitaleAleatoire", true, " Sans lit : réapparition à un endroit aléatoire en plein air (jamais dans un bâtiment) dans la région de la capitale de sa nation.");
            def(c, "tentatives", 60, " Nombre d'endroits essayés pour trouver un sol naturel en plein air dans la région de la capitale.");
            c.save();
            // Example: maxLits = 12 in the file becomes 8, and 0 becomes 1.
            maxLits = Math.max(1, Math.min(8, ((Number) c.get("maxLits")).intValue()));
            capitaleAleatoire = (Boolean) c.get("capitaleAleatoire");
            tentatives = Math.max(5, Math.min(500, ((Number) c.get("tentatives")).intValue()));
        } catch (RuntimeException ex) {
            LOG.warn("paxlits.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /**
     * A default is written only when the key is absent, so user values survive, while the comment
     * is always rewritten.
     */
    private static void def(CommentedFileConfig c, String k, Object v, String comment) {
        if (!c.contains(k)) c.set(k, v);
        c.setComment(k, comment);
    }

    // -------------------------------------------------------------------------
    // Réseau
    // -------------------------------------------------------------------------

    @EventBusSubscriber(modid = "paxterritoires", bus = EventBusSubscriber.Bus.MOD)
    public static final class Reseau {
        @SubscribeEvent
        static void onPayloads(RegisterPayloadHandlersEvent e) {
            // Optional registration lets clients without these payloads still connect; envoyer
            // checks hasChannel before sending.
            var r = e.registrar("39").optional();
            // The client's death-screen choice is stored per UUID and read, then removed, by
            // onRespawnPos.
            r.playToServer(LitsPayloads.Choix.TYPE, LitsPayloads.Choix.CODEC, (c, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) CHOIX.put(sp.getUUID(), c.choix()); });
            r.playToClient(LitsPayloads.Vue.TYPE, LitsPayloads.Vue.CODEC, (v, ctx) -> LitsMort.recevoir(v));
        }
    }

    /** Envoie la vue des lits au joueur (écran de mort). */
    static void envoyer(ServerPlayer sp) {
        // Players whose client lacks the channel get nothing, so the packet is never sent to a
        // client that cannot decode it.
        if (!sp.connection.hasChannel(LitsPayloads.Vue.TYPE)) return;
        List<LitsPayloads.Lit> l = new ArrayList<>();
        for (Entree e : Donnees.get(sp.getServer()).de(sp.getUUID()))
            l.add(new LitsPayloads.Lit(e.nom, e.pos.getX(), e.pos.getY(), e.pos.getZ()));
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        CampsGuerre.Camp camp = CampsGuerre.campDe(sp);
        // The capital option is advertised only when capitaleAleatoire is on and the player's
        // nation has a non-zero capitalState. Without a camp, the camp name is empty and its
        // coordinates and wait are 0.
        PacketDistributor.sendToPlayer(sp, new LitsPayloads.Vue(l,
                capitaleAleatoire && n != null && n.capitalState != 0,
                camp == null ? "" : CampsGuerre.nomCamp(camp),
                camp == null ? 0 : camp.pos().getX(), camp == null ? 0 : camp.pos().getY(),
                camp == null ? 0 : camp.pos().getZ(),
                camp == null ? 0 : CampsGuerre.attente(sp)));
    }

    /**
     * Public entry point so other classes can resend the view after something changes.
     */
    public static void rafraichir(ServerPlayer sp) {
        envoyer(sp);
    }

    // -------------------------------------------------------------------------
    // Événements jeu
    // -------------------------------------------------------------------------

    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Evenements {

        @SubscribeEvent
        static void onStart(ServerStartingEvent e) {
            // Reloads the config and empties the choice, pending-bed and target maps on each
            // server start, so entries from a previous world are dropped.
            charger();
            CHOIX.clear();
            EN_ATTENTE.clear();
            CIBLES.clear();
        }

        /** Renvoie la liste des lits et le camp de guerre à la mort. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        static void onDeath(LivingDeathEvent e) {
            // Runs at LOWEST priority, after other listeners, so a death that another listener
            // cancelled sends no view.
            if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer sp) envoyer(sp);
        }

        @SubscribeEvent
        static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            // Sending at login gives the client the list before any death happens.
            if (e.getEntity() instanceof ServerPlayer sp) envoyer(sp);
        }

        /** Dormir dans un lit définit le spawn → on enregistre le lit. */
        @SubscribeEvent
        static void onSetSpawn(PlayerSetSpawnEvent e) {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            // A cleared spawn (null) or a forced spawn is ignored; only a spawn set by using a bed
            // is recorded.
            if (e.getNewSpawn() == null || e.isForced()) return;
            ServerLevel lvl = sp.getServer().getLevel(e.getSpawnLevel());
            if (lvl == null) return;
            BlockPos pos = e.getNewSpawn();
            net.minecraft.world.level.block.state.BlockState st = lvl.getBlockState(pos);
            // Only beds are recorded; any other spawn block stops here.
            if (!(st.getBlock() instanceof BedBlock)) return;
            // FACING points from foot to head, so stepping once from the foot reaches the head,
            // and both halves map to the same entry; this keeps the duplicate check below working.
            if (st.getValue(BedBlock.PART) == BedPart.FOOT) pos = pos.relative(st.getValue(BedBlock.FACING));

            String dim = e.getSpawnLevel().location().toString();
            Donnees d = Donnees.get(sp.getServer());
            List<Entree> l = d.de(sp.getUUID());
            // A bed already in the list, same dimension and head position, is silently ignored.
            for (Entree x : l)
                if (x.dim.equals(dim) && x.pos.equals(pos)) return;           // déjà enregistré

            // Example: with maxLits 3 and two beds saved, the new one is named "Lit 3" and the
            // message shows 3/3.
            if (l.size() < maxLits) {
                String nom = "Lit " + (l.size() + 1);
                l.add(new Entree(nom, pos.immutable(), dim));
                d.setDirty();
                int n = l.size();
                sp.sendSystemMessage(Component.literal("[Pax] ").withStyle(ChatFormatting.GOLD)
                        .append(Tr.c(Tr.f("Lit enregistré (%s/%s) : vous pourrez le choisir à votre mort. ", n, maxLits)).withStyle(ChatFormatting.GRAY))
                        .append(bouton(Tr.f("[Nommer]"), "/lits nommer " + n + " ", false, Tr.f("Donner un nom à ce lit"))));
                // Pushes the updated list to the client so the death screen shows the new bed.
                envoyer(sp);
            } else {
                // The list is full, so the bed waits in EN_ATTENTE with an empty name. A later
                // sleep overwrites any earlier pending bed, and remplacer consumes it.
                EN_ATTENTE.put(sp.getUUID(), new Entree("", pos.immutable(), dim));
                MutableComponent m = Component.literal("[Pax] ").withStyle(ChatFormatting.GOLD)
                        .append(Tr.c(Tr.f("Vous avez déjà %s lits. Remplacer : ", maxLits)).withStyle(ChatFormatting.GRAY));
                // One clickable button per saved bed, each running /lits remplacer with its
                // 1-based number.
                for (int i = 0; i < l.size(); i++)
                    m.append(bouton("[" + (i + 1) + ". " + l.get(i).nom + "] ", "/lits remplacer " + (i + 1), true, Tr.f("Remplacer ce lit par le nouveau")));
                sp.sendSystemMessage(m);
            }
        }

        /**
         * Réapparition à la mort : choix du joueur (camp, lit ou capitale), sinon spawn
         * vanilla s'il est valide, sinon premier lit valide, sinon capitale.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        static void onRespawnPos(PlayerRespawnPositionEvent e) {
            // Leaving the End after the fight, and any non-server-player entity, keep the vanilla
            // respawn untouched.
            if (e.isFromEndFight() || !(e.getEntity() instanceof ServerPlayer sp)) return;
            MinecraftServer s = sp.getServer();
            // remove, not get, so a choice applies to a single respawn only.
            Integer choix = CHOIX.remove(sp.getUUID());
            Donnees d = Donnees.get(s);
            List<Entree> l = d.de(sp.getUUID());
            Cible c = null;

            // 98 is the war camp; it is honoured only if the camp exists and CampsGuerre.attente
            // is 0 or less.
            if (choix != null && choix == 98) {
                // Camp de guerre : uniquement s'il existe et que l'attente est écoulée.
                CampsGuerre.Camp camp = CampsGuerre.campDe(sp);
                Vec3 v = camp != null && CampsGuerre.attente(sp) <= 0 ? CampsGuerre.apparition(s, camp) : null;
                // The camp spawn is always placed in the overworld, keeping the player's current
                // yaw.
                if (v != null) c = new Cible(s.overworld(), v, sp.getYRot());
                else {
                    sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Camp de guerre indisponible (détruit, entouré ou trop tôt).")).withStyle(ChatFormatting.RED));
                    // Clearing the choice sends the code into the no-choice branch below: vanilla
                    // spawn if valid, otherwise the first valid bed.
                    choix = null;                                            // on se rabat sur les lits
                }
            }
            if (c == null) {
            // Any other value is a 0-based bed index. A value out of range that is not 99, for
            // example 5 with three beds, is treated like no choice.
            if (choix != null && choix >= 0 && choix < l.size()) {
                Entree choisi = l.get(choix);
                // If the chosen bed is missing or obstructed, c stays null and the code goes
                // straight to the capital, without trying the other beds.
                c = lit(sp, choisi, true);
                if (c == null) sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Le lit « %s » est détruit ou obstrué.", choisi.nom)).withStyle(ChatFormatting.RED));
            } else if (choix != null && choix == 99) {
                // capitale : choix explicite (géré plus bas)
            } else {
                // Pas de choix (hors GUI) : spawn vanilla s'il est valide, sinon premier lit encore valide.
                if (!e.getOriginalDimensionTransition().missingRespawnBlock() && sp.getRespawnPosition() != null) return;
                // Iterates over a copy because lit() can remove a vanished bed from this same list
                // while the loop runs.
                for (Entree x : new ArrayList<>(l)) {
                    c = lit(sp, x, false);
                    if (c != null) break;
                }
            }
            }

            // Sans lit : capitale aléatoire de la nation
            if (c == null) c = capitale(sp);
            // With no target, the event keeps its original transition.
            if (c == null) return;                                              // → spawn du monde

            // Zero velocity and pitch 0; DO_NOTHING means no extra action after the transition.
            e.setDimensionTransition(new DimensionTransition(c.level, c.pos, Vec3.ZERO, c.yaw, 0f,
                    DimensionTransition.DO_NOTHING));
            // Kept until onRespawn, which fires after the player entity is recreated.
            CIBLES.put(sp.getUUID(), c);
            if (Boolean.getBoolean("paxlits.debug"))
                LOG.info("PAXLITS choix={} cible={} {}", choix, c.pos, c.level.dimension().location());
        }

        /**
         * Force, en dernier abonné (priorité LOWEST), la position décidée par
         * {@link #onRespawnPos}, puis la surveille pendant 40 ticks.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            // remove ensures a target is enforced for one respawn only.
            Cible c = CIBLES.remove(sp.getUUID());
            if (c != null) {
                // Applies the target at once in case an earlier listener moved the player, then
                // watches it for 40 ticks.
                replacer(sp, c);
                RECALER.put(sp.getUUID(), new Recalage(c, 40));
            }
            // Sent after every respawn, target or not, so the client list stays current.
            envoyer(sp);
        }

        /** Pendant le recalage, remet le joueur sur sa cible s'il a changé de dimension
         *  ou s'en est éloigné de plus de 48 blocs. */
        @SubscribeEvent
        static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
            // Fast path: most ticks have no one to watch.
            if (RECALER.isEmpty()) return;
            RECALER.entrySet().removeIf(en -> {
                ServerPlayer sp = e.getServer().getPlayerList().getPlayer(en.getKey());
                Recalage r = en.getValue();
                // A player no longer online drops their entry.
                if (sp == null) return true;
                // During the watch only a dimension change or a jump of more than 48 blocks
                // triggers a correction, so normal walking is allowed; replacer itself then snaps
                // back to within 2 blocks.
                if (sp.level() != r.cible.level || sp.position().distanceToSqr(r.cible.pos) > 48 * 48.0) {
                    replacer(sp, r.cible);
                }
                // Pre-decrement: starting at 40, the entry is removed on the 40th tick.
                return --r.reste <= 0;
            });
        }

        @SubscribeEvent
        static void onCommands(RegisterCommandsEvent e) {
            // numero is limited to 1..8 by the parser; numbers within that range but beyond the
            // player's list are rejected inside each command.
            e.getDispatcher().register(Commands.literal("lits")
                    .executes(Lits::lister)
                    .then(Commands.literal("nommer").then(Commands.argument("numero", IntegerArgumentType.integer(1, 8))
                            .then(Commands.argument("nom", StringArgumentType.greedyString()).executes(Lits::nommer))))
                    .then(Commands.literal("supprimer").then(Commands.argument("numero", IntegerArgumentType.integer(1, 8))
                            .executes(Lits::supprimer)))
                    .then(Commands.literal("remplacer").then(Commands.argument("numero", IntegerArgumentType.integer(1, 8))
                            .executes(Lits::remplacer))));
        }
    }

    // -------------------------------------------------------------------------
    // Logique de réapparition
    // -------------------------------------------------------------------------

    /**
     * Position de réapparition d'un lit : il existe encore et la place se calcule comme
     * au réveil. Un lit disparu est retiré de la liste du joueur.
     */
    static Cible lit(ServerPlayer sp, Entree x, boolean prevenir) {
        // Finds the level whose dimension id string equals the stored one; if none matches, for
        // example a dimension no longer present, the bed is unusable but kept.
        ServerLevel lvl = null;
        for (ServerLevel l : sp.getServer().getAllLevels())
            if (l.dimension().location().toString().equals(x.dim)) lvl = l;
        if (lvl == null) return null;

        net.minecraft.world.level.block.state.BlockState st = lvl.getBlockState(x.pos);
        // A bed that is present but in a level where BedBlock.canSetSpawn is false returns null
        // and stays listed; only a block that is no longer a bed is removed.
        if (!(st.getBlock() instanceof BedBlock) || !BedBlock.canSetSpawn(lvl)) {
            // Lit détruit → on l'oublie définitivement
            if (!(st.getBlock() instanceof BedBlock)) {
                Donnees d = Donnees.get(sp.getServer());
                // Entree does not override equals, so removal is by identity; this works because x
                // always comes from this player's list.
                d.de(sp.getUUID()).remove(x);
                d.setDirty();
                sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Le lit « %s » a disparu : il est retiré de vos lits.", x.nom)).withStyle(ChatFormatting.GRAY));
            }
            return null;
        }
        // Uses the same stand-up search as waking from the bed; an empty result means every spot
        // around it is blocked.
        Optional<Vec3> v = BedBlock.findStandUpPosition(EntityType.PLAYER, lvl, x.pos, st.getValue(BedBlock.FACING), sp.getYRot());
        if (v.isEmpty()) return null;                                          // pièce complètement obstruée
        Vec3 bed = Vec3.atBottomCenterOf(x.pos);
        // Regard tourné vers le lit
        Vec3 d = bed.subtract(v.get()).normalize();
        // Turns the player toward the bed. Example: bed at +x from the stand point gives d =
        // (1,0,0), atan2 = 0, yaw = -90 (east); bed at +z gives atan2 = 90, yaw = 0 (south).
        float yaw = (float) Mth.wrapDegrees(Mth.atan2(d.z, d.x) * 180.0 / Mth.PI - 90.0);
        return new Cible(lvl, v.get(), yaw);
    }

    /**
     * Point d'apparition aléatoire en plein air dans la région de la capitale de la nation
     * du joueur ; à défaut, la position de la capitale elle-même.
     */
    static Cible capitale(ServerPlayer sp) {
        // Off when capitaleAleatoire is false or Etats is not loaded, and also for players without
        // a nation or capital state.
        if (!capitaleAleatoire || !Etats.estCharge()) return null;
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        if (n == null || n.capitalState == 0) return null;

        ServerLevel lvl = sp.getServer().overworld();
        Etats g = Etats.get();
        List<Long> terre = new ArrayList<>();
        // Keeps only the capital state's chunks that estTerre accepts; chunk keys are packed longs
        // decoded with ChunkPos.getX and getZ.
        for (long c : g.chunksDe(n.capitalState))
            if (g.estTerre(ChunkPos.getX(c), ChunkPos.getZ(c))) terre.add(c);
        if (terre.isEmpty()) return null;                                      // aucun chunk de terre

        net.minecraft.util.RandomSource r = sp.getRandom();
        // Chunks déjà chargés : pas de génération forcée en pleine mort
        for (int i = 0; i < tentatives; i++) {
            long c = terre.get(r.nextInt(terre.size()));
            int cx = ChunkPos.getX(c), cz = ChunkPos.getZ(c);
            // Unloaded chunks are skipped but still use up an attempt, so fewer than tentatives
            // columns may actually be tested.
            if (!lvl.getChunkSource().hasChunk(cx, cz)) continue;
            // Shifting by 4 turns chunk coordinates into block coordinates: cx = 3 gives x from 48
            // to 63.
            Cible t = essayer(lvl, (cx << 4) + r.nextInt(16), (cz << 4) + r.nextInt(16), r);
            if (t != null) return t;
        }
        // Sinon on charge deux chunks tirés au sort et on y essaie 24 endroits chacun.
        for (int k = 0; k < 2; k++) {
            long c = terre.get(r.nextInt(terre.size()));
            int cx = ChunkPos.getX(c), cz = ChunkPos.getZ(c);
            lvl.getChunk(cx, cz);                                              // force la génération
            for (int i = 0; i < 24; i++) {
                Cible t = essayer(lvl, (cx << 4) + r.nextInt(16), (cz << 4) + r.nextInt(16), r);
                if (t != null) return t;
            }
        }
        // Dernier recours : la position de la capitale.
        BlockPos p = FoundingService.capitalPos(n);
        // A capital stored with y = 0 gets its ground height from the heightmap after its chunk is
        // loaded.
        if (p != null && p.getY() == 0) {                                      // y = 0 : la hauteur du sol
            lvl.getChunk(p.getX() >> 4, p.getZ() >> 4);
            p = new BlockPos(p.getX(), lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ()), p.getZ());
        }
        // Falls back to the capital block itself, facing yaw 0; null when no capital position is
        // known.
        return p == null ? null : new Cible(lvl, Vec3.atBottomCenterOf(p), 0f);
    }

    /**
     * Réapparition essayée en un endroit précis.
     *
     * <p>Le sol doit être naturel (terre, sable, pierre…) et solide, les pieds et la tête
     * libres et sous le ciel : jamais dans un bâtiment. Sur une couche de neige, on se
     * pose 0,3 bloc plus haut.
     */
    private static Cible essayer(ServerLevel lvl, int x, int z, net.minecraft.util.RandomSource r) {
        // MOTION_BLOCKING gives the first position above the highest motion-blocking block in this
        // column.
        int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos pied = new BlockPos(x, y, z);
        // When the heightmap lands just above a snow layer, the feet move down into the snow, so
        // the ground checked is the block under it.
        if (lvl.getBlockState(pied.below()).is(Blocks.SNOW)) pied = pied.below();
        BlockPos sol = pied.below();
        // Columns whose surface is at or just above the world's minimum build height, for example
        // an empty column, are rejected.
        if (y <= lvl.getMinBuildHeight() + 1) return null;
        if (!lvl.getFluidState(sol).isEmpty() || !lvl.getFluidState(pied).isEmpty()) return null;
        net.minecraft.world.level.block.state.BlockState ps = lvl.getBlockState(pied);
        // The feet may be in air, a snow layer or a block in REPLACEABLE_BY_TREES; the head block
        // must be air.
        if (!(ps.isAir() || ps.is(Blocks.SNOW) || ps.is(BlockTags.REPLACEABLE_BY_TREES))
                || !lvl.getBlockState(pied.above()).isAir()) return null;
        if (!lvl.canSeeSky(pied)) return null;
        net.minecraft.world.level.block.state.BlockState s = lvl.getBlockState(sol);
        if (!naturel(s) || !s.isFaceSturdy(lvl, sol, Direction.UP)) return null;
        // Centred on the block, with a random yaw between -180 and 180; standing in a snow layer
        // adds 0.3 to y.
        return new Cible(lvl, new Vec3(x + 0.5, pied.getY() + (ps.is(Blocks.SNOW) ? 0.3 : 0.0), z + 0.5),
                r.nextFloat() * 360f - 180f);
    }

    /** Bloc « de terrain » naturel (dehors, jamais un mur ou un plancher de bâtiment). */
    static boolean naturel(net.minecraft.world.level.block.state.BlockState s) {
        // A fixed set of terrain tags and blocks; placed materials such as planks or stone bricks
        // do not qualify.
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.TERRACOTTA)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.CLAY)
                || s.is(Blocks.DIRT_PATH) || s.is(Blocks.FARMLAND) || s.is(Blocks.SANDSTONE)
                || s.is(Blocks.RED_SANDSTONE) || s.is(Blocks.PACKED_ICE)
                || s.is(Blocks.CALCITE) || s.is(Blocks.TUFF);
    }

    // -------------------------------------------------------------------------
    // Commandes
    // -------------------------------------------------------------------------

    static MutableComponent bouton(String texte, String cmd, boolean lancer, String survol) {
        // lancer true runs the command on click; false only puts it in the chat box so the player
        // can finish it, as nommer needs a name.
        return Tr.c(texte).withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(lancer ? ClickEvent.Action.RUN_COMMAND : ClickEvent.Action.SUGGEST_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Tr.c(survol))));
    }

    static int lister(CommandContext<CommandSourceStack> c) {
        ServerPlayer sp = c.getSource().getPlayer();
        // Non-player sources, such as the console, get result 0 and no message.
        if (sp == null) return 0;
        List<Entree> l = Donnees.get(sp.getServer()).de(sp.getUUID());
        if (l.isEmpty()) {
            sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Aucun lit. Couchez-vous dans un lit (jusqu'à %s) pour pouvoir y réapparaître.", maxLits)).withStyle(ChatFormatting.GRAY));
            return 1;
        }
        sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Vos lits (%s/%s) :", l.size(), maxLits)).withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < l.size(); i++) {
            Entree e = l.get(i);
            sp.sendSystemMessage(Component.literal(" " + (i + 1) + ". " + e.nom + "  ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(e.pos.getX() + ", " + e.pos.getY() + ", " + e.pos.getZ() + "  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(bouton(Tr.f("[Nommer]"), "/lits nommer " + (i + 1) + " ", false, Tr.f("Donner un nom à ce lit")))
                    .append(Component.literal(" "))
                    .append(bouton(Tr.f("[Retirer]"), "/lits supprimer " + (i + 1), true, Tr.f("Retirer ce lit de la liste"))));
        }
        return 1;
    }

    static int nommer(CommandContext<CommandSourceStack> c) {
        ServerPlayer sp = c.getSource().getPlayer();
        if (sp == null) return 0;
        // The player types 1-based numbers; the parser's minimum of 1 keeps the index at 0 or
        // above.
        int i = IntegerArgumentType.getInteger(c, "numero") - 1;
        String nom = StringArgumentType.getString(c, "nom").trim();
        // Names are trimmed and cut to 24 characters; a name empty after trimming gets the same
        // "no bed" error.
        if (nom.length() > 24) nom = nom.substring(0, 24);
        Donnees d = Donnees.get(sp.getServer());
        List<Entree> l = d.de(sp.getUUID());
        if (i >= l.size() || nom.isEmpty()) {
            sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Pas de lit n° %s.", i + 1)).withStyle(ChatFormatting.RED));
            return 0;
        }
        l.get(i).nom = nom;
        d.setDirty();
        sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Lit %s : « %s ».", i + 1, nom)).withStyle(ChatFormatting.GREEN));
        envoyer(sp);
        return 1;
    }

    static int supprimer(CommandContext<CommandSourceStack> c) {
        ServerPlayer sp = c.getSource().getPlayer();
        if (sp == null) return 0;
        int i = IntegerArgumentType.getInteger(c, "numero") - 1;
        Donnees d = Donnees.get(sp.getServer());
        List<Entree> l = d.de(sp.getUUID());
        if (i >= l.size()) {
            sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Pas de lit n° %s.", i + 1)).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Removing shifts later beds down one number while their names stay the same, so a bed
        // named "Lit 3" can become number 2.
        Entree e = l.remove(i);
        d.setDirty();
        sp.sendSystemMessage(Tr.c(Tr.f("[Pax] « %s » retiré de vos lits.", e.nom)).withStyle(ChatFormatting.GREEN));
        envoyer(sp);
        return 1;
    }

    static int remplacer(CommandContext<CommandSourceStack> c) {
        ServerPlayer sp = c.getSource().getPlayer();
        if (sp == null) return 0;
        int i = IntegerArgumentType.getInteger(c, "numero") - 1;
        // The pending bed is taken out before any check, so a failed attempt, such as a number
        // beyond the list, discards it and the player must sleep in the bed again.
        Entree nouveau = EN_ATTENTE.remove(sp.getUUID());
        Donnees d = Donnees.get(sp.getServer());
        List<Entree> l = d.de(sp.getUUID());
        if (nouveau == null) {
            sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Couchez-vous d'abord dans le nouveau lit.")).withStyle(ChatFormatting.RED));
            return 0;
        }
        if (i >= l.size()) {
            sp.sendSystemMessage(Tr.c(Tr.f("[Pax] Pas de lit n° %s.", i + 1)).withStyle(ChatFormatting.RED));
            return 0;
        }
        String ancien = l.get(i).nom;
        // The new bed takes the generic name of its slot; the old bed's custom name is not carried
        // over.
        nouveau.nom = "Lit " + (i + 1);
        l.set(i, nouveau);
        d.setDirty();
        sp.sendSystemMessage(Component.literal("[Pax] ").withStyle(ChatFormatting.GOLD)
                .append(Tr.c(Tr.f("« %s » remplacé par le nouveau lit. ", ancien)).withStyle(ChatFormatting.GRAY))
                .append(bouton(Tr.f("[Nommer]"), "/lits nommer " + (i + 1) + " ", false, Tr.f("Donner un nom à ce lit"))));
        envoyer(sp);
        return 1;
    }
}
