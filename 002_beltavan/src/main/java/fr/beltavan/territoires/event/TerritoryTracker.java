/*
 * Watches each overworld player's chunk twice a second and announces crossings. The owning nation
 * and the state id seen on the last sample are kept in two static maps keyed by player UUID. A
 * nation change shows a title, or an action bar when entering unclaimed land. A change of state
 * alone shows an action bar. Logging out clears both entries. Logging in refreshes the stored
 * player name and delivers queued mailbox messages.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Suivi des traversées de chunks.
 *
 * <p>À chaque frontière de nation, le joueur reçoit un titre (nom de la nation dans sa
 * couleur éclaircie, nom de l'État, régime, relation diplomatique). L'entrée en terres
 * libres et les changements d'État s'affichent dans la barre d'action.
 * Les messages en attente sont délivrés à la connexion.</p>
 */
public final class TerritoryTracker {
    private TerritoryTracker() {}

    /**
     * Sentinel stored in LAST for unclaimed chunks, so "wild" can be told apart from "never
     * sampled" (null).
     */
    private static final UUID WILD = new UUID(0, 0);
    /**
     * Last sampled nation id per player.
     */
    private static final Map<UUID, UUID> LAST = new HashMap<>();
    /**
     * Last sampled state id per player, where 0 means no state.
     */
    private static final Map<UUID, Integer> LAST_STATE = new HashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener(TerritoryTracker::onTick);
        // Clearing on logout means the first sample after the next login has no previous value and
        // announces nothing.
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            LAST.remove(e.getEntity().getUUID());
            LAST_STATE.remove(e.getEntity().getUUID());
        });
        // Identités vivantes : nom à jour dans la liste membre + notes hors-ligne à la connexion.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                NationData d = NationData.get(sp.getServer());
                d.updateName(sp.getUUID(), sp.getGameProfile().getName());
                // remove() fetches and deletes the queue in one step. setDirty runs only when
                // something was delivered, so saved data no longer holds those messages.
                List<String> mail = d.mailbox.remove(sp.getUUID());
                if (mail != null) {
                    for (String m : mail) {
                        sp.sendSystemMessage(Msg.info(m));
                    }
                    d.setDirty();
                }
            }
        });
    }

    /** Vérifie le changement de territoire toutes les 10 ticks (2×/s). */
    private static void onTick(PlayerTickEvent.Post e) {
        // Uses the player's own tickCount, so players are sampled at staggered ticks.
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 10 != 0) {
            return;
        }
        if (sp.level().dimension() != Level.OVERWORLD) {
            // Only LAST is cleared here. On return to the overworld, the first sample has no
            // previous nation and shows neither a title nor a state message.
            LAST.remove(sp.getUUID());
            return;
        }
        NationData d = NationData.get(sp.getServer());
        Nation now = d.ownerAt(sp.chunkPosition());
        UUID nowId = now == null ? WILD : now.id;
        // put() returns the previous value, which is null on a player's first sample.
        UUID before = LAST.put(sp.getUUID(), nowId);
        // When Etats is not loaded, every chunk counts as state 0, so state messages are
        // suppressed.
        int nowState = Etats.estCharge() ? Etats.get().idDuChunk(sp.chunkPosition()) : 0;
        Integer beforeState = LAST_STATE.put(sp.getUUID(), nowState);
        String stateName = nowState == 0 ? "" : StateClaims.stateName(nowState);
        // A nation change wins: the return skips the state check for this sample.
        if (before != null && !before.equals(nowId)) {
            if (now == null) {
                actionBar(sp, nowState == 0 ? "Terres libres" : Tr.f("Terres libres · %s", stateName), 0x8FBF6A);
                return; // terres libres : barre d'action verte
            }
            Nation mine = d.ofPlayer(sp.getUUID());
            String relation = relationLabel(d, mine, now);
            // Timings are in ticks: 8 fade-in, 40 stay, 12 fade-out. The subtitle is sent before
            // the title so it is ready when the title appears.
            sp.connection.send(new ClientboundSetTitlesAnimationPacket(8, 40, 12));
            sp.connection.send(new ClientboundSetSubtitleTextPacket(
                    Tr.c((stateName.isEmpty() ? "" : stateName + " · ") + now.regime.label + " · " + relation)
                            .withStyle(ChatFormatting.GRAY)));
            sp.connection.send(new ClientboundSetTitleTextPacket(Tr.c(now.officialName())
                    .withStyle(s -> s.withColor(TextColor.fromRgb(lighten(now.color()))))));
            return;
        }
        // Leaving a state for a chunk with no state (0) shows nothing.
        if (before != null && beforeState != null && beforeState != nowState && nowState != 0) {
            // Changement d'État sans changement de nation : la barre d'action suit.
            actionBar(sp, stateName, now == null ? 0x8FBF6A : 0xD8D2BC);
        }
    }

    /**
     * Any relation without a case here falls back to the foreign-nation label.
     */
    public static String relationLabel(NationData d, Nation mine, Nation other) {
        if (mine == null) {
            return "Nation étrangère";
        }
        if (mine.id.equals(other.id)) {
            return "Votre nation";
        }
        return switch (d.diplomacy().relation(mine.id, other.id)) {
            case ALLIANCE -> "Nation alliée";
            case PACTE -> "Pacte de non-agression";
            case RIVAL -> "Nation rivale";
            case HOSTILE -> "Nation hostile";
            default -> "Nation étrangère";
        };
    }

    public static void actionBar(ServerPlayer sp, String text, int color) {
        sp.connection.send(new ClientboundSetActionBarTextPacket(Tr.c(text)
                .withStyle(s -> s.withColor(TextColor.fromRgb(color)))));
    }

    /** Éclaircit une couleur de drapeau trop sombre pour rester lisible à l'écran. */
    public static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Weighted luma with 0.299, 0.587 and 0.114 weights, in integer thousandths. For example,
        // 0x203040 gives r=32, g=48, b=64, so lum=(9568+28176+7296)/1000=45, which is below 110.
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        if (lum >= 110) {
            return rgb;
        }
        // Each channel moves halfway toward 255, with the division rounding down. Continuing the
        // example: 32+111=143, 48+103=151, 64+95=159, giving 0x8F979F.
        r += (255 - r) / 2;
        g += (255 - g) / 2;
        b += (255 - b) / 2;
        return (r << 16) | (g << 8) | b;
    }
}
