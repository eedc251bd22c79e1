package fr.beltavan.territoires.event;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Nation tags: every affiliated player carries "[TAG] " in front of their display
 * name and in the Tab list, in their nation's colour (with a gold star for the chef).
 *
 * Players are also taken out of any leftover "paxtab_" scoreboard team, and such
 * teams are removed once the server has started.
 */
public final class NationTags {
    /**
     * Only static state and helpers; the class is never instantiated.
     */
    private NationTags() {}

    /** Last key seen per player; a change refreshes their display and Tab names. */
    private static final Map<UUID, String> SHOWN = new HashMap<>();
    /**
     * Counts server ticks shared by all players; 40 ticks is 2 s at the normal 20 ticks per
     * second.
     */
    private static int ticks;

    /** Name prefix of the scoreboard teams cleaned up here. */
    static final String TEAM = "paxtab_";

    public static void register(IEventBus bus) {
        bus.addListener(NationTags::onName);
        bus.addListener(NationTags::onTab);
        bus.addListener((ServerTickEvent.Post fev) -> {
            // Every 2 s: refresh names whose nation, tag, colour or rank changed.
            if (++ticks % 40 != 0) return;
            // Team clean-up runs for every online player each cycle, before and regardless of the
            // key check.
            for (ServerPlayer sp : fev.getServer().getPlayerList().getPlayers()) {
                sortTeam(sp);
                String key = key(sp);
                // A player with no entry yet never matches, so the first pass after login always
                // refreshes their names.
                if (key.equals(SHOWN.get(sp.getUUID()))) continue;
                SHOWN.put(sp.getUUID(), key);
                sp.refreshDisplayName();
                sp.refreshTabListName();
            }
        });
        // Dropping the entry on logout keeps the map to online players and forces a refresh after
        // the next login.
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent lev) ->
                SHOWN.remove(lev.getEntity().getUUID()));
        // Remove leftover paxtab_ teams once the server has started.
        bus.addListener((ServerStartedEvent sev) -> cleanupTeams(sev.getServer()));
    }

    static Nation nation(ServerPlayer sp) {
        // With no server there is no nation, so the player is treated as a civilian.
        return sp.getServer() == null ? null : NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
    }

    /** A change here means the [TAG] fields are rebuilt. */
    static String key(ServerPlayer sp) {
        Nation n = nation(sp);
        // Any change to id, short name, colour or rank yields a different key, which triggers a
        // refresh.
        return n == null ? "" : n.id + "|" + n.shortName() + "|" + n.color() + "|" + n.rankOf(sp.getUUID());
    }

    /** "[TAG] " in the nation colour (+ ★ for the chef), or null for civilians. */
    public static MutableComponent tag(ServerPlayer sp) {
        Nation n = nation(sp);
        if (n == null) return null;
        // Keeps only the 24 RGB bits, dropping any alpha or higher bits.
        int c = n.color() & 0xFFFFFF;
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Lighten dark colours so the tag stays readable.
        if (r * 0.3 + g * 0.59 + b * 0.11 < 90) {
            r += (255 - r) / 2; g += (255 - g) / 2; b += (255 - b) / 2;
            c = (r << 16) | (g << 8) | b;
        }
        // Captured as final so the style lambda can use it.
        final int col = c;
        MutableComponent t = Tr.c(Tr.f("[%s] ", n.shortName()))
                .withStyle(s -> s.withColor(TextColor.fromRgb(col)));
        // The gold star is prepended, so it appears before the bracketed tag.
        if (n.rankOf(sp.getUUID()) == Rank.CHEF)
            t = Tr.c("\u2605").withStyle(ChatFormatting.GOLD).append(t);
        return t;
    }

    private static void onName(PlayerEvent.NameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        MutableComponent t = tag(sp);
        // The name is styled white so it does not inherit the tag colour from its parent
        // component.
        if (t != null) e.setDisplayname(t.append(e.getDisplayname().copy().withStyle(ChatFormatting.WHITE)));
    }

    private static void onTab(PlayerEvent.TabListNameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        MutableComponent t = tag(sp);
        if (t != null)
            e.setDisplayName(t.append(Component.literal(sp.getGameProfile().getName()).withStyle(ChatFormatting.WHITE)));
    }

    // --- paxtab_ teams ----------------------------------------------------

    /** Take the player out of a paxtab_ team, removing the team once it is empty. */
    static void sortTeam(ServerPlayer sp) {
        ServerScoreboard sb = sp.getServer().getScoreboard();
        PlayerTeam current = sb.getPlayersTeam(sp.getScoreboardName());
        if (current == null || !current.getName().startsWith(TEAM)) return;
        sb.removePlayerFromTeam(sp.getScoreboardName(), current);
        // The team is removed only when this player was its last member.
        if (current.getPlayers().isEmpty()) sb.removePlayerTeam(current);
    }

    /** Drop leftover paxtab_ teams. */
    public static void cleanupTeams(MinecraftServer server) {
        ServerScoreboard sb = server.getScoreboard();
        // Iterates a copy so removing teams does not modify the collection being looped over.
        for (PlayerTeam t : new ArrayList<>(sb.getPlayerTeams()))
            if (t.getName().startsWith(TEAM)) sb.removePlayerTeam(t);
    }
}
