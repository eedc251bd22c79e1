/*
 * Runs a regional weather overlay on the overworld. A persisted season origin and the overworld
 * seed feed a Climat model, which gives weather and temperature for any position and time. While
 * enabled, each server tick takes the vanilla weather cycle over and recomputes each overworld
 * player's local weather. It then sends that player their own rain and thunder levels, plus a
 * custom payload to clients that registered its channel. Vanilla rain or thunder in progress
 * suspends the overlay. The /meteo commands build a report with forecasts and city readings,
 * delivered as a payload or as chat lines, and let operators jump to a season.
 */
package fr.beltavan.territoires.meteo;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.command.CommandAliases;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.WeatherPayload;
import fr.beltavan.territoires.network.WeatherReportPayload;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Système météo régional : horloge saisonnière persistante, état par joueur, effets
 * (pluie, orages, foudre).
 */
public final class MeteoService {
    private MeteoService() {}

    /**
     * Index order must follow the phase origin: report() picks the index as floor(phase × 4)
     * capped at 3, so index 0 is the quarter starting at phase 0.
     */
    public static final String[] SAISONS = { "Printemps", "Été", "Automne", "Hiver" };
    /** 1er janvier 2026 00:00 UTC : origine de l'horloge horaire du climat. */
    private static final long T0 = 1767225600000L;

    /** Origine du cycle saisonnier : un point en temps réel qui donne un jour de l'année. */
    public static final class Data extends SavedData {
        /**
         * Wall-clock milliseconds at which the phase is 0. phase() computes (ms - origine) mod
         * annee() / annee(), so moving this value shifts the season without touching the hourly
         * weather.
         */
        long origine;

        /**
         * Kept in the overworld's data storage under a fixed key. It is built by fresh() the first
         * time and loaded afterwards, so the season clock survives restarts.
         */
        static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::fresh, Data::load), "paxterritoires_meteo");
        }

        /** Première exécution : le cycle commence au jour calendaire de Paris. */
        static Data fresh() {
            var data = new Data();
            var today = LocalDate.now(ZoneId.of("Europe/Paris"));
            // Example: day 170 of the year gives (170 - 79) / 365 ≈ 0.249, just before the second
            // quarter.
            double phase = Math.floorMod(today.getDayOfYear() - 79, 365) / 365.0; // 79 = 20 mars
            // Backdates the origin by phase × annee() so that phase(now) returns the calendar
            // phase. The 365-day calendar is thereby mapped onto the configured, usually shorter,
            // simulated year.
            data.origine = System.currentTimeMillis() - (long) (phase * annee());
            // Marks the data dirty so the freshly computed origin is written even if nothing else
            // changes it later.
            data.setDirty();
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putLong("origine", origine);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            var data = new Data();
            // getLong yields 0 for a missing key, which puts the origin at the epoch.
            data.origine = tag.getLong("origine");
            return data;
        }
    }

    /** Durée d'une année simulée (quatre saisons), réglable dans la configuration. */
    static long annee() {
        // Example: 7 days per season gives 4 × 7 × 86,400,000 = 2,419,200,000 ms. A setting of 0
        // or less is clamped to one day per season, so phase() never takes a modulo by zero.
        return 4L * Math.max(1, Config.get(Config.WEATHER_SEASON_DAYS)) * 86_400_000L;
    }

    /**
     * Cached model together with the overworld seed it was built from.
     */
    private static Climat climat;
    private static long climatSeed;

    public static Climat climat(MinecraftServer server) {
        long seed = server.overworld().getSeed();
        // The Climat is rebuilt only when it is absent or the world seed has changed, so its
        // seed-derived state is reused across ticks and calls.
        if (climat == null || climatSeed != seed) {
            climat = new Climat(seed);
            climatSeed = seed;
        }
        // These limits are reassigned on every call, not only on rebuild, so edited config values
        // reach the cached model immediately.
        climat.orageMax = Config.get(Config.WEATHER_STORM_MAX) / 60.0;
        climat.pluieMax = Config.get(Config.WEATHER_RAIN_MAX) / 60.0;
        climat.geneMax = Config.get(Config.WEATHER_BAD_MAX) / 60.0;
        climat.genePause = Config.get(Config.WEATHER_BAD_PAUSE) / 60.0;
        climat.orages = Config.get(Config.WEATHER_STORMS) / 100.0;
        return climat;
    }

    /** Heures écoulées depuis {@code T0}. */
    public static double heure(long ms) {
        // Can be negative for times before T0. It ignores the saved origin, so setSaison moves the
        // season but leaves the hourly weather timeline unchanged.
        return (ms - T0) / 3_600_000.0;
    }

    public static double phase(MinecraftServer server, long ms) {
        long y = annee();
        // floorMod keeps the result in [0, y) even when ms precedes the origin. Example: with y =
        // 4 days and ms 5 days after the origin, the remainder is 1 day, giving phase 0.25.
        return Math.floorMod(ms - Data.get(server).origine, y) / (double) y;
    }

    public static boolean active() {
        // Read on each call; onTick detects a flip on its next run and hands weather back or takes
        // it over.
        return Config.get(Config.WEATHER);
    }

    /** Temps courant à une position (temps clair si la météo est désactivée). */
    public static Temps at(MinecraftServer server, BlockPos pos) {
        return at(server, pos, System.currentTimeMillis());
    }

    public static Temps at(MinecraftServer server, BlockPos pos, long ms) {
        // When disabled, the Climat cache is never touched.
        if (!active()) return Temps.CLAIR;
        return climat(server).temps(pos.getX(), pos.getY(), pos.getZ(), heure(ms), phase(server, ms));
    }

    public static double temperature(MinecraftServer server, BlockPos pos, long ms) {
        return climat(server).temperature(pos.getX(), pos.getY(), pos.getZ(), heure(ms), phase(server, ms));
    }

    /** Vrai si la visibilité de l'endroit est réduite (brouillard, tempête de neige/sable). */
    public static boolean visibiliteReduite(MinecraftServer server, BlockPos pos) {
        // Uses the current time and the same disabled check as at().
        var temps = at(server, pos);
        return temps == Temps.BROUILLARD || temps == Temps.TEMPETE_NEIGE || temps == Temps.TEMPETE_SABLE;
    }

    /**
     * Last state known for one player. temps, temp and visibilite mirror the last custom payload;
     * pluie and orage are the smoothed levels; the *Envoyee fields are the levels last packeted.
     * The values -1 and MIN_VALUE mean nothing has been sent yet.
     */
    private static final class Vue {
        ServerPlayer player;
        ServerLevel level;
        Temps temps;
        int temp = Integer.MIN_VALUE;
        float pluie = -1, orage = -1;
        float pluieEnvoyee = -1, orageEnvoye = -1;
        boolean visibilite;
    }

    /**
     * Clearing this map makes the next tick treat every player as new and resend everything. It is
     * cleared on takeover, on release, on vanilla-weather transitions and on server start.
     */
    private static final Map<UUID, Vue> VUES = new HashMap<>();
    /**
     * True once this service has switched the weather-cycle gamerule off.
     */
    private static boolean pris;
    /**
     * Vanilla rain/thunder state seen on the previous tick, used to detect transitions.
     */
    private static boolean forcee;
    /**
     * Tick counter used only to stagger the per-player recomputation.
     */
    private static long ticks;

    /**
     * Logout drops that player's view. Server start resets the takeover flag and the climate
     * cache, so a new world turns the cycle off again and rebuilds Climat.
     */
    public static void register(IEventBus bus) {
        bus.addListener(MeteoService::onTick);
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> VUES.remove(e.getEntity().getUUID()));
        bus.addListener((ServerStartedEvent e) -> { VUES.clear(); pris = false; climat = null; });
        bus.addListener((RegisterCommandsEvent e) -> registerCommands(e.getDispatcher()));
    }

    private static void onTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        var overworld = server.overworld();
        if (overworld == null) return;
        ticks++;
        var cycle = server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE);

        // Release happens once (guarded by pris): the cycle is restored, every tracked,
        // still-connected player gets the real levels back, and the views are forgotten.
        if (!active()) {
            if (pris) {
                pris = false;
                cycle.set(true, server);
                for (var v : VUES.values()) {
                    if (v.player != null && v.player.connection != null) quitter(v.player);
                }
                VUES.clear();
            }
            return;
        }
        // On the first enabled tick the cycle is stopped and the world is set to a long clear
        // spell with no rain or thunder. Vanilla weather therefore does not start by itself.
        if (!pris) {
            pris = true;
            cycle.set(false, server);
            overworld.setWeatherParameters(1_000_000, 0, false, false);
            VUES.clear();
        } else if (cycle.get()) {
            cycle.set(false, server);
        }

        // Une pluie ou un orage vanilla en cours garde la main : la surcouche ne s'affiche pas,
        // mais l'état réel reste intact.
        boolean force = overworld.getLevelData().isRaining() || overworld.getLevelData().isThundering()
                || overworld.getRainLevel(1) > 0 || overworld.getThunderLevel(1) > 0;
        // A transition either way empties the views. Entering vanilla weather sends the -1 payload
        // so clients drop overlay effects. Leaving it makes the code below resend full state to
        // everyone.
        if (force != forcee) {
            forcee = force;
            VUES.clear();
            if (force) {
                for (var sp : server.getPlayerList().getPlayers()) {
                    if (sp.connection.hasChannel(WeatherPayload.TYPE))
                        PacketDistributor.sendToPlayer(sp, new WeatherPayload(-1, false, 0));
                }
            }
        }
        // While vanilla weather is active, no rain or thunder packets are sent, so the vanilla
        // ones stand.
        if (force) return;

        // Time values are computed once per tick and shared by all players.
        long now = System.currentTimeMillis();
        boolean vis = Config.get(Config.WEATHER_VISIBILITY);
        var climat = climat(server);
        double hour = heure(now);
        double phaseAnnee = phase(server, now);
        for (var sp : server.getPlayerList().getPlayers()) {
            // Removing the view outside the overworld makes a player returning to it get a
            // complete resend.
            if (sp.level() != overworld) { VUES.remove(sp.getUUID()); continue; }
            var v = VUES.computeIfAbsent(sp.getUUID(), u -> new Vue());
            // A new Vue, or a replaced player object after a respawn or relog, resets temps and
            // the sent levels so everything is recomputed and sent again.
            if (v.player != sp || v.level != overworld) {
                v.player = sp; v.level = overworld; v.temps = null; v.pluieEnvoyee = v.orageEnvoye = -1;
            }

            // Le temps local n'est recalculé que toutes les 40 ticks, décalé selon le joueur.
            if (v.temps == null || (ticks + (sp.getId() & 31)) % 40L == 0 || v.visibilite != vis) {
                // Example: sp.getId() & 31 is in 0..31, so id 37 gives offset 5 and recomputation
                // whenever ticks ≡ 35 (mod 40). A changed visibility setting forces an immediate
                // recompute.
                var t = climat.temps(sp.getX(), sp.getY(), sp.getZ(), hour, phaseAnnee);
                int deg = (int) Math.round(climat.temperature(sp.getX(), sp.getY(), sp.getZ(), hour, phaseAnnee));
                // The payload goes out only on a change and only to clients with the channel;
                // players without it still get the vanilla level packets below.
                if (t != v.temps || v.visibilite != vis || deg != v.temp) {
                    v.temps = t; v.temp = deg; v.visibilite = vis;
                    if (sp.connection.hasChannel(WeatherPayload.TYPE))
                        PacketDistributor.sendToPlayer(sp, new WeatherPayload(t.ordinal(), vis, deg));
                }
            }

            // Vanilla approche l'intensité à ±0.01 par tick : on déplace notre valeur de la même
            // quantité, sans jamais envoyer d'à-coups au client.
            float tp = v.temps.pluie(), to_ = v.temps.orage();
            // On the first send the levels jump straight to the target instead of ramping up from
            // -1.
            boolean premier = v.pluieEnvoyee < 0;
            // At 0.01 per tick, going from 0 to 1 takes 100 ticks.
            v.pluie = premier ? tp : approche(v.pluie, tp, 0.01f);
            v.orage = premier ? to_ : approche(v.orage, to_, 0.01f);
            // A packet goes out once the drift since the last send reaches 0.02, roughly every
            // second tick during a ramp. Once the target is reached, one more packet lands the
            // exact final value. The packets go only to this player, so the world's real weather
            // and other players are unaffected.
            if (premier || Math.abs(v.pluie - v.pluieEnvoyee) >= 0.02f || (v.pluie == tp && v.pluieEnvoyee != tp)) {
                sp.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, v.pluie));
                v.pluieEnvoyee = v.pluie;
            }
            if (premier || Math.abs(v.orage - v.orageEnvoye) >= 0.02f || (v.orage == to_ && v.orageEnvoye != to_)) {
                sp.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, v.orage));
                v.orageEnvoye = v.orage;
            }

            // Each storm-covered player rolls 1 in 450 per tick, about one strike every 22.5 s at
            // 20 ticks per second.
            if (v.temps == Temps.ORAGE && Config.get(Config.WEATHER_LIGHTNING)
                    && overworld.random.nextInt(450) == 0) eclair(overworld, sp, climat, hour, phaseAnnee);
            // Called every tick for each overworld player, whatever the weather.
            Neige.tick(overworld, sp, v.temps, climat, hour, phaseAnnee);
        }
    }

    /** Déplace une valeur vers la cible d'au plus {@code pas} (mimétise le tick vanilla). */
    private static float approche(float cur, float cible, float pas) {
        // Example: approche(0.995, 1, 0.01) returns 1, not 1.005. The same clamping holds when
        // moving downward, and equal values return the target.
        if (cur < cible) return Math.min(cible, cur + pas);
        return Math.max(cible, cur - pas);
    }

    /** Rend au joueur le temps naturel quand la météo régionale est désactivée. */
    private static void quitter(ServerPlayer sp) {
        var level = sp.level();
        // Sends the world's actual levels, undoing the per-player overrides.
        sp.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, level.getRainLevel(1f)));
        sp.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, level.getThunderLevel(1f)));
        if (sp.connection.hasChannel(WeatherPayload.TYPE))
            PacketDistributor.sendToPlayer(sp, new WeatherPayload(-1, false, 0));
    }

    /** Un éclair à portée : la foudre tombe sur un paratonnerre voisin si elle en trouve un, sinon
     *  au sol (purement visuel, sans flammes). */
    private static void eclair(ServerLevel level, ServerPlayer sp, Climat climat, double hour, double phaseAnnee) {
        double angle = level.random.nextDouble() * Math.PI * 2;
        // The strike point lies on a ring 40 to 160 blocks horizontally from the player.
        double distance = 40 + level.random.nextDouble() * 120;
        int x = (int) (sp.getX() + Math.cos(angle) * distance);
        int z = (int) (sp.getZ() + Math.sin(angle) * distance);
        var pos = new BlockPos(x, 0, z);
        // Y = 0 is only used for the chunk check; nothing spawns in a column that is not
        // entity-ticking.
        if (!level.isPositionEntityTicking(pos)) return;
        // The strike is abandoned unless the model also gives a storm at the strike point,
        // evaluated at the player's height.
        if (climat.temps(x, sp.getY(), z, hour, phaseAnnee) != Temps.ORAGE) return;
        var e = EntityType.LIGHTNING_BOLT.create(level);
        if (e == null) return;
        var rod = paratonnerre(level, sp.blockPosition(), new BlockPos(x, 0, z));
        // A strike on a rod is a full bolt placed on the block above the rod. A strike without a
        // rod is marked visual-only and sits on the MOTION_BLOCKING surface.
        if (rod != null) {
            e.moveTo(Vec3.atBottomCenterOf(rod.above()));
            level.addFreshEntity(e);
        } else {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            e.moveTo(x + 0.5, y, z + 0.5);
            e.setVisualOnly(true);
            level.addFreshEntity(e);
        }
    }

    /** Paratonnerre (POI vanilla) chargé, à 128 blocs au plus de l'impact et sans rien au-dessus
     *  de lui, le plus près du joueur (rayon 96). */
    static BlockPos paratonnerre(ServerLevel level, BlockPos joueur, BlockPos impact) {
        // Searches within 96 blocks of the player, so the rod can be up to 96 blocks from the
        // player while also lying within 128 blocks of the impact. The surface test requires the
        // rod to be the topmost block of its column. Returns null when no rod qualifies.
        return level.getPoiManager().findClosest(
                poi -> poi.is(PoiTypes.LIGHTNING_ROD),
                pos -> level.isPositionEntityTicking(pos)
                        && horizontal(pos, impact) <= 128L * 128L
                        && pos.getY() == level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) - 1,
                joueur, 96, PoiManager.Occupancy.ANY).orElse(null);
    }

    private static long horizontal(BlockPos a, BlockPos b) {
        // The differences are computed in long so squaring large coordinates cannot overflow. The
        // caller compares against 128² so no square root is needed.
        long dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    // -------------------------------------------------------------------------
    // Bulletin
    // -------------------------------------------------------------------------

    /** Grandes villes d'Europe pour {@code /meteo europe} (nom, latitude, longitude). */
    static final Object[][] VILLES = {
            { "Londres", 51.51, -0.13 }, { "Paris", 48.86, 2.35 }, { "Berlin", 52.52, 13.40 },
            { "Madrid", 40.42, -3.70 }, { "Rome", 41.90, 12.50 }, { "Vienne", 48.21, 16.37 },
            { "Varsovie", 52.23, 21.01 }, { "Kiev", 50.45, 30.52 }, { "Moscou", 55.76, 37.62 },
            { "Stockholm", 59.33, 18.07 }, { "Oslo", 59.91, 10.75 }, { "Reykjavik", 64.15, -21.94 },
            { "Dublin", 53.35, -6.26 }, { "Lisbonne", 38.72, -9.14 }, { "Athènes", 37.98, 23.73 },
            { "Istanbul", 41.01, 28.98 }, { "Alger", 36.75, 3.06 }, { "Le Caire", 30.04, 31.24 } };

    static String lieu(BlockPos pos) {
        // Returns an empty name when Etats is not loaded, and "En mer" when the chunk belongs to
        // no state.
        if (!Etats.estCharge()) return "";
        var etat = Etats.get().etatDuChunk(new ChunkPos(pos));
        if (etat == null) return "En mer";
        var def = etat.paysMod() == null ? null : CountryRegistry.get(etat.paysMod());
        // A country registered in the mod takes precedence over paysReel. With no country name at
        // all, only the state name is shown.
        String pays = def != null ? def.name() : etat.paysReel();
        return pays == null || pays.isEmpty() ? etat.nom() : Tr.f("%s, %s", etat.nom(), pays);
    }

    /** Rapport complet pour l'interface météo et le bulletin du chat. */
    public static WeatherReportPayload report(ServerPlayer sp) {
        var server = sp.getServer();
        // A disabled service yields an inactive report with empty fields; bulletin checks active()
        // first.
        if (!active()) return new WeatherReportPayload(false, false, "", "", 0, 0, "", 0, 0,
                List.of(), List.of());
        long now = System.currentTimeMillis();
        var climat = climat(server);
        double hour = heure(now), phaseAnnee = phase(server, now);
        // Example: 7 days per season at phase 0.30 gives saison 1 and jour 1 + floor((1.2 - 1) ×
        // 7) = 2. Both min() calls stop rounding at the very end of the year from producing saison
        // 4 or day 8.
        int saison = Math.min(3, (int) (phaseAnnee * 4));
        int jours = Math.max(1, Config.get(Config.WEATHER_SEASON_DAYS));
        int jour = Math.min(jours, 1 + (int) ((phaseAnnee * 4 - saison) * jours));
        var pos = sp.blockPosition();

        // Prévisions à 3, 6, 9, 12, 18, 24, 36 et 48 heures.
        var prev = new ArrayList<WeatherReportPayload.Prevision>();
        for (int heures : new int[] { 3, 6, 9, 12, 18, 24, 36, 48 }) {
            // The hours are multiplied in long arithmetic.
            long ms = now + heures * 3_600_000L;
            prev.add(new WeatherReportPayload.Prevision(heures,
                    climat.temps(pos.getX(), pos.getY(), pos.getZ(), heure(ms), phase(server, ms)).ordinal(),
                    (int) Math.round(climat.temperature(pos.getX(), pos.getY(), pos.getZ(), heure(ms), phase(server, ms)))));
        }

        // Villes : votre capitale en tête, puis les grandes villes d'Europe.
        var villes = new ArrayList<WeatherReportPayload.Ville>();
        var nation = NationData.get(server).ofPlayer(sp.getUUID());
        if (nation != null && nation.hasCapital) {
            // The capital's chunk is converted to the block at that chunk's centre.
            int cx = ChunkPos.getX(nation.capital) * 16 + 8, cz = ChunkPos.getZ(nation.capital) * 16 + 8;
            var def = CountryRegistry.get(nation.countryId);
            String nom = def == null || def.capital() == null || def.capital().name() == null
                    ? "Votre capitale" : def.capital().name();
            villes.add(ville(climat, server, nom, cx, cz, now, true));
        }
        for (var v : VILLES) {
            // Latitude and longitude are turned into block x/z by Climat.bloc.
            int[] b = Climat.bloc((double) v[1], (double) v[2]);
            if (villes.stream().noneMatch(w -> w.nom().equals(v[0])))
                villes.add(ville(climat, server, (String) v[0], b[0], b[1], now, false));
        }

        // The next season wraps from index 3 back to 0.
        return new WeatherReportPayload(true, false, lieu(pos), SAISONS[saison], jour, jours,
                SAISONS[(saison + 1) % 4],
                climat.temps(pos.getX(), pos.getY(), pos.getZ(), hour, phaseAnnee).ordinal(),
                (int) Math.round(climat.temperature(pos.getX(), pos.getY(), pos.getZ(), hour, phaseAnnee)),
                prev, villes);
    }

    private static WeatherReportPayload.Ville ville(Climat climat, MinecraftServer server, String nom,
            int x, int z, long now, boolean capitale) {
        // Twelve hours later. Cities are sampled at y = 64 for both readings.
        long plus12 = now + 43_200_000L;
        return new WeatherReportPayload.Ville(nom,
                climat.temps(x, 64, z, heure(now), phase(server, now)).ordinal(),
                (int) Math.round(climat.temperature(x, 64, z, heure(now), phase(server, now))),
                climat.temps(x, 64, z, heure(plus12), phase(server, plus12)).ordinal(),
                (int) Math.round(climat.temperature(x, 64, z, heure(plus12), phase(server, plus12))),
                capitale);
    }

    /** Pousse le rapport météo sans ouvrir l'interface (ignoré sans le mod client). */
    public static void sendReport(ServerPlayer sp) { sendReport(sp, false); }

    /** Envoie le rapport ; avec {@code ouvrir}, le client affiche directement l'interface. Retourne
     *  faux si le joueur n'a pas le mod client. */
    public static boolean sendReport(ServerPlayer sp, boolean ouvrir) {
        // Returning false lets the /meteo command fall back to the chat bulletin.
        if (!sp.connection.hasChannel(WeatherReportPayload.TYPE)) return false;
        var r = report(sp);
        // Rebuilt only to set the open flag, since report() always builds its payload with that
        // flag false.
        PacketDistributor.sendToPlayer(sp, new WeatherReportPayload(r.active(), ouvrir, r.lieu(), r.saison(),
                r.jour(), r.jours(), r.saisonSuivante(), r.temps(), r.temperature(), r.previsions(), r.villes()));
        return true;
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("meteo")
                // /meteo : interface graphique si le joueur a le mod,
                // bulletin dans le chat dans le cas contraire.
                .executes(ctx -> {
                    var sp = ctx.getSource().getPlayerOrException();
                    if (!sendReport(sp, true)) bulletin(sp, false);
                    return 1;
                })
                .then(Commands.literal("chat").executes(ctx -> {
                    bulletin(ctx.getSource().getPlayerOrException(), false); return 1;
                }))
                .then(Commands.literal("europe").executes(ctx -> {
                    bulletin(ctx.getSource().getPlayerOrException(), true); return 1;
                }))
                .then(Commands.literal("saison").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("saison", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[] { "printemps", "ete", "automne", "hiver" }, b))
                                .executes(ctx -> setSaison(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "saison"))))));
        // Raccourci anglais, puis les alias de /meteo.
        var meteo = d.getRoot().getChild("meteo");
        // The bare forecast command runs /meteo's handler, and the redirect makes the /meteo
        // subcommands work after it. It must come after registering meteo, because getChild looks
        // up the existing node.
        d.register(Commands.literal("forecast").executes(meteo.getCommand()).redirect(meteo));
        CommandAliases.apply(d, "meteo");
    }

    private static int setSaison(CommandSourceStack src, String nom) {
        // French and English names are accepted after Tr.plain and lowercasing.
        int index = switch (Tr.plain(nom).toLowerCase(Locale.ROOT)) {
            case "printemps", "spring" -> 0;
            case "ete", "été", "summer" -> 1;
            case "automne", "autumn", "fall" -> 2;
            case "hiver", "winter" -> 3;
            default -> -1;
        };
        if (index < 0) {
            src.sendFailure(Msg.error("Saison inconnue : printemps, ete, automne ou hiver."));
            return 0;
        }
        var data = Data.get(src.getServer());
        // Example: index 2 sets the origin half a year back, so phase(now) is 0.5, the first day
        // of the third season. The hourly weather timeline is not moved.
        data.origine = System.currentTimeMillis() - (long) (index * 0.25 * annee());
        data.setDirty();
        // Passing true also informs other operators of the change.
        src.sendSuccess(() -> Msg.ok(Tr.f("Saison : %s (jour 1).", SAISONS[index])), true);
        return 1;
    }

    static String deg(int t) { return t + " °C"; }

    private static MutableComponent temps(int ordinal, int temp) {
        var t = Temps.of(ordinal);
        // Masking with 0xFFFFFF keeps only the RGB bits of couleur for the chat colour.
        return Component.literal(t.icone + " ").withStyle(s -> s.withColor(t.couleur & 0xFFFFFF))
                .append(Tr.c(t.nom))
                .append(Component.literal(" " + deg(temp)).withStyle(ChatFormatting.GRAY));
    }

    static void bulletin(ServerPlayer sp, boolean europe) {
        var r = report(sp);
        if (!r.active()) {
            Msg.send(sp, Msg.info("La météo régionale est désactivée sur ce serveur."));
            return;
        }
        Msg.send(sp, Msg.colored(Tr.f("Météo · %s · %s, jour %s/%s", r.lieu(), r.saison(), r.jour(), r.jours()),
                0xE0B84A));
        if (europe) {
            Msg.send(sp, Msg.info("Grandes villes : maintenant → dans 12 h"));
            for (var v : r.villes())
                Msg.send(sp, Component.literal("  ")
                        .append(Tr.c(v.nom()).withStyle(v.capitale() ? ChatFormatting.GOLD : ChatFormatting.WHITE))
                        .append(Component.literal(" ")).append(temps(v.temps(), v.temperature()))
                        .append(Component.literal(" → ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(temps(v.tempsPlus12(), v.temperaturePlus12())));
            return;
        }
        Msg.send(sp, Component.literal("  ").append(Tr.c("Maintenant :")).append(Component.literal(" "))
                .append(temps(r.temps(), r.temperature())));
        for (var p : r.previsions())
            Msg.send(sp, Component.literal("  ").append(Tr.c(Tr.f("Dans %s h :", p.heures()))).append(Component.literal(" "))
                    .append(temps(p.temps(), p.temperature())));
        // Counts the current day too: with 7 days per season on day 2, the next season is
        // announced in 6 days.
        Msg.send(sp, Msg.info(Tr.f("%s dans %s jour(s). /meteo europe : les grandes villes.",
                r.saisonSuivante(), r.jours() - r.jour() + 1)));
    }
}
