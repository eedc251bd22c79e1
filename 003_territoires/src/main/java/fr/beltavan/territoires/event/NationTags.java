package fr.beltavan.territoires.event;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Affiche [CODE] à la couleur de la nation devant les noms, en jeu et dans le Tab. */
public final class NationTags {
    private NationTags() {}

    /**
     * Last key applied per player, so names are refreshed only when the key changes. It is cleared
     * on logout, so a rejoining player is refreshed once on the next pass.
     */
    private static final Map<UUID, String> SHOWN = new HashMap<>();
    private static int ticks;

    public static void register(IEventBus bus) {
        bus.addListener(NationTags::onName);
        bus.addListener(NationTags::onTab);
        // rafraîchit les noms quand le tag affiché change (toutes les 40 ticks)
        bus.addListener((ServerTickEvent.Post e) -> {
            // 40 ticks is 2 s at 20 tps.
            if (++ticks % 40 != 0) return;
            for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) {
                String k = key(sp);
                if (k.equals(SHOWN.get(sp.getUUID()))) continue;
                SHOWN.put(sp.getUUID(), k);
                sp.refreshDisplayName();
                sp.refreshTabListName();
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                SHOWN.remove(e.getEntity().getUUID()));
    }

    static Nation nation(ServerPlayer sp) {
        return sp.getServer() == null ? null
                : NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
    }

    /** Clé qui change dès que le tag affiché doit changer (nation, code, couleur, grade). */
    static String key(ServerPlayer sp) {
        Nation n = nation(sp);
        // The key covers every input tag() reads: nation id, code, colour and rank. A player with
        // no nation gets "".
        return n == null ? "" : n.id + "|" + n.shortName() + "|" + n.color() + "|" + n.rankOf(sp.getUUID());
    }

    /** [CODE] à la couleur de la nation (adoucie si trop sombre), précédé de ★ pour le Chef. */
    public static MutableComponent tag(ServerPlayer sp) {
        Nation n = nation(sp);
        if (n == null) return null;
        // The mask keeps only the RGB bits. If the weighted luma is below 90, each channel moves
        // halfway to 255. For example, 0x200000 has luma 9.6 and becomes r=32+111=143, g=b=127,
        // giving 0x8F7F7F.
        int c = n.color() & 0xFFFFFF;
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        if (0.3 * r + 0.59 * g + 0.11 * b < 90) {   // trop sombre : on éclaircit vers le blanc
            r += (255 - r) / 2; g += (255 - g) / 2; b += (255 - b) / 2;
            c = (r << 16) | (g << 8) | b;
        }
        // The style lambda needs an effectively final copy of the possibly lightened colour.
        final int col = c;
        MutableComponent t = Component.literal("[" + n.shortName() + "] ")
                .withStyle(s -> s.withColor(TextColor.fromRgb(col)));
        if (n.rankOf(sp.getUUID()) == Rank.CHEF)
            t = Component.literal("★").withStyle(ChatFormatting.GOLD).append(t);
        return t;
    }

    private static void onName(PlayerEvent.NameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        MutableComponent t = tag(sp);
        // The name is forced to white so the nation colour applies only to the tag. Players
        // without a nation keep their unmodified name.
        if (t != null) e.setDisplayname(t.append(e.getDisplayname().copy().withStyle(ChatFormatting.WHITE)));
    }

    private static void onTab(PlayerEvent.TabListNameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        MutableComponent t = tag(sp);
        // Built from the profile name rather than the display name, which onName has already
        // prefixed with the tag.
        if (t != null) e.setDisplayName(t.append(Component.literal(sp.getGameProfile().getName())
                .withStyle(ChatFormatting.WHITE)));
    }
}
