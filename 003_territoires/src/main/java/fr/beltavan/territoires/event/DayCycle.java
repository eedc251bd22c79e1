package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Cycles du serveur :
 *  - jour/nuit de durées configurables ;
 *  - nuit sautée quand assez de joueurs dorment ;
 *  - lissage météo (chance qu'une pluie/un orage se maintienne, durée plafonnée). */
public final class DayCycle {
    private DayCycle() {
    }

    /**
     * The day runs from 23500 round through 0 to 12500: 500 + 12500 = 13000 ticks. The night runs
     * 12500 to 23500 = 11000 ticks, 24000 in all.
     */
    static final int DAWN = 23500;        // début du jour
    static final int DUSK = 12500;        // début de la nuit
    static final int DAY_TICKS = 13000;   // de l'aube au crépuscule
    static final int NIGHT_TICKS = 11000; // du crépuscule à l'aube

    /**
     * Fraction of a time tick carried between server ticks. It is reset at server start and after
     * a night skip.
     */
    private static double acc;
    private static boolean wasRain, wasThunder, weatherInit;
    /**
     * ticks counts onTick calls. It drives the /weather pause and the clock sync cadence.
     */
    private static long skipWeatherUntil, ticks;

    public static void register(IEventBus bus) {
        bus.addListener(DayCycle::onTick);
        // Nuit sautée quand assez de joueurs dorment.
        bus.addListener(DayCycle::onSleepCheck);
        bus.addListener((ServerStartedEvent e) -> {
            weatherInit = false;
            acc = 0.0;
        });
        // Après une commande /weather, pas de lissage pendant 40 ticks.
        bus.addListener((CommandEvent e) -> {
            // The raw command text is compared, so any command whose name begins with "weather"
            // also triggers the pause.
            String cmd = e.getParseResults().getReader().getString().trim();
            if (cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }
            if (cmd.startsWith("weather") || cmd.startsWith("minecraft:weather")) {
                skipWeatherUntil = ticks + 40;
            }
        });
    }

    /** Ticks de temps du monde à avancer par tick serveur : le jour (de 23500
     *  à 12500) dure {@code dayMin} minutes, la nuit {@code nightMin} minutes. */
    static double rate(long timeOfDay, int dayMin, int nightMin) {
        // Day wraps past 0, so the test is an OR of the two bounds.
        boolean day = timeOfDay >= DAWN || timeOfDay < DUSK;
        // Example: dayMin 20 gives 13000 / 24000 ≈ 0.54 time ticks per server tick.
        return day ? DAY_TICKS / (dayMin * 1200.0) : NIGHT_TICKS / (nightMin * 1200.0);
    }

    private static void onSleepCheck(ServerTickEvent.Pre e) {
        if (!Config.get(Config.DAY_CYCLE)) {
            return;
        }
        ServerLevel lvl = e.getServer().overworld();
        if (lvl == null || lvl.players().isEmpty()) {
            return;
        }
        // floorMod keeps a negative day time within 0..23999.
        long tod = Math.floorMod(lvl.getDayTime(), 24000L);
        if (tod < 12000L) {
            return; // jour : rien à faire
        }
        int total = 0, sleeping = 0;
        for (ServerPlayer sp : lvl.players()) {
            if (sp.isSpectator()) {
                continue;
            }
            total++;
            if (sp.isSleepingLongEnough()) {
                sleeping++;
            }
        }
        int pct = lvl.getGameRules().getInt(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE);
        // Example: 3 players at 50 % need ceil(1.5) = 2. At least 1 is required even at 0 %.
        int needed = Math.max(1, (int) Math.ceil(total * pct / 100.0));
        // total is 0 when only spectators are present.
        if (total == 0 || sleeping < needed) {
            return;
        }
        // Assez de joueurs dorment : on avance au matin suivant.
        lvl.setDayTime(lvl.getDayTime() + (24000L - tod));
        // Drop the leftover fraction so it is not added on top of the jump.
        acc = 0.0;
    }

    /**
     * Starts true so that, with the custom cycle off, the daylight rule is handed back once on the
     * first tick.
     */
    private static boolean tookRule = true;

    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        ServerLevel lvl = server.overworld();
        if (lvl == null) {
            return;
        }
        ticks++;
        // MC n'avance le temps que tant que la règle vaut true : on la pilote,
        // et on la rend au moteur quand le cycle personnalisé est coupé.
        var rule = (GameRules.BooleanValue) server.getGameRules().getRule(GameRules.RULE_DAYLIGHT);
        boolean override = Config.get(Config.DAY_CYCLE);
        if (!override) {
            if (tookRule) {
                tookRule = false;
                rule.set(true, server);
            }
        } else {
            // The rule is forced back to false whenever it is found true, e.g. after a /gamerule.
            if (rule.get()) {
                rule.set(false, server);
                tookRule = true;
            }
            long tod = lvl.getDayTime();
            double rate = rate(Math.floorMod(tod, 24000L),
                    Config.get(Config.DAY_MINUTES), Config.get(Config.NIGHT_MINUTES));
            acc += rate;
            // The whole part is applied and the fraction kept: at 0.54, time advances about every
            // other server tick.
            long advance = (long) acc;
            if (advance > 0) {
                acc -= advance;
                lvl.setDayTime(tod + advance);
            }
            // Synchronise l'heure avec les clients tous les 5 ticks.
            if (ticks % 5 == 0) {
                // false tells clients not to advance the clock themselves between these packets.
                server.getPlayerList().broadcastAll(new ClientboundSetTimePacket(
                        lvl.getGameTime(), lvl.getDayTime(), false), Level.OVERWORLD);
            }
        }

        if (Config.get(Config.MILD_WEATHER) && lvl.getLevelData() instanceof ServerLevelData data) {
            weather(lvl, data);
        }
    }

    private static void weather(ServerLevel lvl, ServerLevelData data) {
        boolean rain = data.isRaining();
        boolean thunder = data.isThundering();
        // At start-up or within 40 ticks of /weather, only the current state is recorded.
        if (!weatherInit || ticks < skipWeatherUntil) {
            // pas de lissage : on mémorise l'état courant (amorçage, ou juste
            // après une commande /weather)
            weatherInit = true;
            wasRain = rain;
            wasThunder = thunder;
            return;
        }
        RandomSource r = lvl.getRandom();
        // Reacts only to a dry-to-rain transition. An ongoing rain is never re-rolled.
        if (rain && !wasRain) { // une pluie vient de commencer
            // RAIN_CHANCE is the percent kept: nextInt gives 0..99, so 100 always keeps and 0
            // always cancels.
            if (r.nextInt(100) >= Config.get(Config.RAIN_CHANCE)) {
                data.setRaining(false);
                data.setRainTime(12000 + r.nextInt(168000)); // prochaine pluie dans 10 à 150 min
                rain = false;
            } else {
                // Caps the remaining rain, e.g. RAIN_MAX_MIN 10 → 12000 ticks.
                data.setRainTime(Math.min(data.getRainTime(), Config.get(Config.RAIN_MAX_MIN) * 1200));
            }
        }
        if (thunder && !wasThunder) { // un orage vient de commencer
            if (r.nextInt(100) >= Config.get(Config.THUNDER_CHANCE)) {
                data.setThundering(false);
                data.setThunderTime(12000 + r.nextInt(168000));
                thunder = false;
            } else {
                data.setThunderTime(Math.min(data.getThunderTime(), Config.get(Config.THUNDER_MAX_MIN) * 1200));
            }
        }
        // The adjusted state is stored, so a cancelled rain that starts again later is treated as
        // new.
        wasRain = rain;
        wasThunder = thunder;
    }
}
