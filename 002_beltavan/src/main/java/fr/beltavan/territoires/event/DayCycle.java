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

/**
 * Day/night cycle and mild weather.
 *
 * Day and night durations (in minutes) come from the config. The Overworld clock
 * advances CONTINUOUSLY: at each server tick the time step is proportional to the
 * configured duration of the current phase, and the vanilla DO_DAYLIGHT_CYCLE rule
 * is disabled while this cycle is active.
 *
 * Mild weather: when rain or thunder STARTS, we keep it only if the dice roll
 * succeeds (chance and maximum duration configurable). A /weather command
 * suspends the roll for a short while so the forced weather stays.
 */
public final class DayCycle {
    static final int DAWN = 23_500;   // start of the day
    static final int DUSK = 12_500;   // start of the night
    /**
     * 12 500 − 23 500 + 24 000 = 13 000 day ticks, leaving NIGHT_TICKS = 11 000.
     */
    static final int DAY_TICKS = DUSK - DAWN + 24_000;
    static final int NIGHT_TICKS = 24_000 - DAY_TICKS;

    private static double acc;
    private static boolean wasRain, wasThunder, weatherInit;
    /** Tick (relatif à {@link #ticks}) jusqu'où l'on ignore le tirage météo, après un
     *  {@code /weather} manuel qui, lui, n'est pas soumis au tirage. */
    private static long skipWeatherUntil;
    private static long ticks;

    private DayCycle() {}

    public static void register(IEventBus bus) {
        bus.addListener(DayCycle::onTick);
        bus.addListener(DayCycle::onSleepCheck);
        bus.addListener((ServerStartedEvent e) -> { weatherInit = false; acc = 0; });
        bus.addListener(DayCycle::onCommand);
    }

    /** Day-time ticks to advance per server tick in the current phase (day or night). */
    static double rate(long timeOfDay, int dayMin, int nightMin) {
        // The day phase wraps past 24 000: 23 500..23 999 and 0..12 499.
        boolean day = timeOfDay >= DAWN || timeOfDay < DUSK;
        // Example: dayMin 20 gives 13 000 / 24 000 ≈ 0.54 day-time ticks per server tick.
        return day ? (double) DAY_TICKS / (dayMin * 1200.0) : (double) NIGHT_TICKS / (nightMin * 1200.0);
    }

    /** Sleeping with the configured cycle: once enough players sleep at night
     *  (gamerule playersSleepingPercentage), the clock jumps to the next morning. */
    private static void onSleepCheck(ServerTickEvent.Pre e) {
        if (!Config.get(Config.DAY_CYCLE)) return;
        ServerLevel o = e.getServer().overworld();
        if (o == null || o.players().isEmpty()) return;
        // floorMod keeps the value in 0..23 999 even for a negative day time.
        long tod = Math.floorMod(o.getDayTime(), 24_000L);
        /* Only at night. */
        if (tod < 12_000L) return;
        int active = 0, asleep = 0;
        for (ServerPlayer p : o.players()) {
            if (p.isSpectator()) continue;
            active++;
            if (p.isSleepingLongEnough()) asleep++;
        }
        int pct = o.getGameRules().getInt(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE);
        // At least one sleeper is always required. Example: 3 active players at 50 % gives
        // ceil(1.5) = 2.
        int need = Math.max(1, (int) Math.ceil(active * pct / 100.0));
        if (active != 0 && asleep >= need) {
            // Jumps to the next multiple of 24 000, i.e. time 0, not DAWN. Resetting acc drops the
            // pending fraction.
            o.setDayTime(o.getDayTime() + (24_000L - tod));
            acc = 0;
        }
    }

    /**
     * Starts true so that a disabled cycle hands the rule back to vanilla once after startup.
     */
    private static boolean tookRule = true;

    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        ServerLevel o = server.overworld();
        if (o == null) return;
        ticks++;
        GameRules.BooleanValue rule = server.getGameRules().getRule(GameRules.RULE_DAYLIGHT);
        if (!Config.get(Config.DAY_CYCLE)) {
            if (tookRule) {
                tookRule = false;
                rule.set(true, server); // rend l'horloge au cycle vanilla
            }
        } else {
            if (rule.get()) {
                rule.set(false, server); // empêche le cycle vanilla de la bousculer
                tookRule = true;
            }
            long t = o.getDayTime();
            acc += rate(Math.floorMod(t, 24_000L), Config.get(Config.DAY_MINUTES), Config.get(Config.NIGHT_MINUTES));
            // Only whole ticks are applied; the fraction stays in acc for later ticks.
            long add = (long) acc;
            if (add > 0) {
                acc -= add;
                o.setDayTime(t + add); // monotone croissant : le ciel glisse sans à-coups
            }
            // With vanilla daylight off, clients are resynced here every 5 server ticks.
            if (ticks % 5 == 0) {
                server.getPlayerList().broadcastAll(
                        new ClientboundSetTimePacket(o.getGameTime(), o.getDayTime(), false),
                        Level.OVERWORLD);
            }
        }

        if (Config.get(Config.MILD_WEATHER) && !Config.get(Config.WEATHER)
                && o.getLevelData() instanceof ServerLevelData wd) {
            weather(o, wd);
        }
    }

    private static void weather(ServerLevel o, ServerLevelData wd) {
        boolean r = wd.isRaining(), th = wd.isThundering();
        // The first call, or any call during the skip window, only records the current state.
        // Weather already running or forced is therefore never rolled.
        if (!weatherInit || ticks < skipWeatherUntil) {
            weatherInit = true; wasRain = r; wasThunder = th; return;
        }
        RandomSource rnd = o.getRandom();
        if (r && !wasRain) {
            if (rnd.nextInt(100) >= Config.get(Config.RAIN_CHANCE)) {
                wd.setRaining(false);
                // Clear sky for 12 000 to 179 999 ticks.
                wd.setRainTime(12_000 + rnd.nextInt(168_000)); // revient à un ciel dégagé
                r = false;
            } else {
                int max = Config.get(Config.RAIN_MAX_MIN) * 1200; // 0 : la durée n'est pas encore tirée
                // A rain time of 0 is replaced by the maximum; otherwise it is capped to it.
                wd.setRainTime(wd.getRainTime() == 0 ? max : Math.min(wd.getRainTime(), max));
            }
        }
        if (th && !wasThunder) {
            if (rnd.nextInt(100) >= Config.get(Config.THUNDER_CHANCE)) {
                wd.setThundering(false);
                wd.setThunderTime(12_000 + rnd.nextInt(168_000));
                th = false;
            } else {
                int max = Config.get(Config.THUNDER_MAX_MIN) * 1200;
                wd.setThunderTime(wd.getThunderTime() == 0 ? max : Math.min(wd.getThunderTime(), max));
            }
        }
        wasRain = r; wasThunder = th;
    }

    /** /weather typed by an op: the weather roll is suspended for a short while so the
     *  forced weather is not cancelled. */
    private static void onCommand(CommandEvent e) {
        String cmd = e.getParseResults().getReader().getString().trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // Prefix match, so any command whose text starts with these words also opens the window.
        if (!cmd.startsWith("weather") && !cmd.startsWith("minecraft:weather")) return;
        // 40 ticks, about 2 s at 20 ticks per second.
        skipWeatherUntil = ticks + 40; // laisse passer la météo forcée
    }
}
