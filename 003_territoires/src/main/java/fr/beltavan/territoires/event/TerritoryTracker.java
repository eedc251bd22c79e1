/*
 * Samples each player's position every 10 ticks in the overworld and compares the owning nation
 * and the chunk's state with the previous sample. On entering a nation's land it sends a title and
 * subtitle with the official name, regime, state and diplomatic relation. On leaving to unclaimed
 * land, or on moving to a new state within the same territory, it sends an action bar line
 * instead. Two per-player maps hold the last sample. Logout clears them; login records the
 * player's name and delivers any queued mailbox messages.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.util.Msg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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

/** Détecte les entrées/sorties de territoire (joueurs) et connexions/déconnexions. */
public final class TerritoryTracker {

    private TerritoryTracker() {
    }

    /**
     * Marks unclaimed land in LAST, so "in the wild" stays distinct from "no sample yet" (null).
     */
    private static final UUID WILD = new UUID(0, 0);
    /**
     * Player id to the owning nation's id, or WILD. A missing entry means the next sample is
     * treated as the first and shows nothing.
     */
    private static final Map<UUID, UUID> LAST = new HashMap<>();
    /** État du joueur (id, 0 = aucun). */
    private static final Map<UUID, Integer> LAST_STATE = new HashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener(TerritoryTracker::onTick);
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Clearing both maps on logout keeps the first sample after login from showing a
            // title.
            LAST.remove(e.getEntity().getUUID());
            LAST_STATE.remove(e.getEntity().getUUID());
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                NationData d = NationData.get(sp.getServer());
                d.updateName(sp.getUUID(), sp.getGameProfile().getName());
                // remove both reads and deletes the queued mail. setDirty is only called when mail
                // existed, so the deletion is saved.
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

    /** Texte de relation du joueur envers la nation d'un territoire (le sien, allié, hostile…). */
    public static String relationLabel(NationData d, Nation mine, Nation other) {
        // A player without a nation sees every territory as foreign.
        if (mine == null) {
            return "Nation étrangère";
        }
        // Nations are compared by id, not by reference.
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

    private static void onTick(PlayerTickEvent.Post e) {
        // Uses the player's own tick count, so each player is checked every 10 of their ticks.
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 10 != 0) {
            return;
        }
        if (sp.level().dimension() != Level.OVERWORLD) {
            // Only LAST is cleared, so the first overworld sample after returning shows no title.
            LAST.remove(sp.getUUID()); // pas de territoire hors monde natif
            return;
        }
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ownerAt(sp.chunkPosition());
        UUID now = n == null ? WILD : n.id;
        // put returns the previous owner and records the new one in a single step.
        UUID before = LAST.put(sp.getUUID(), now);
        // État du chunk : vérifié toutes les 10 ticks.
        int state = Etats.estCharge() ? Etats.get().idDuChunk(sp.chunkPosition()) : 0;
        // beforeState is null on the first sample, which suppresses the state notice.
        Integer beforeState = LAST_STATE.put(sp.getUUID(), state);
        String stateName = state == 0 ? "" : StateClaims.stateName(state);

        // A first sample, or an unchanged owner, never shows a title.
        if (before == null || before.equals(now)) {
            // Pas de changement de territoire : signaler l'entrée dans un nouvel État.
            if (before != null && beforeState != null && beforeState != state && state != 0) {
                // Green is used for a new state on unclaimed land, beige for one inside a nation.
                actionBar(sp, stateName, n == null ? 0x8FBF6A : 0xD8D2BC);
            }
            return;
        }
        // Reaching here means the owner changed, so a null owner means the player just left a
        // nation's land.
        if (n == null) {
            // Sortie de territoire : action bar discrète, en conservant l'État éventuel.
            actionBar(sp, state == 0 ? "Terres libres" : "Terres libres · " + stateName, 0x8FBF6A);
            return;
        }
        String relation = relationLabel(d, d.ofPlayer(sp.getUUID()), n);
        // Fade-in 8, stay 40 and fade-out 12 ticks. The subtitle is sent before the title so it is
        // already set when the title shows.
        sp.connection.send(new ClientboundSetTitlesAnimationPacket(8, 40, 12));
        sp.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
                (stateName.isEmpty() ? "" : stateName + " · ") + n.regime.label + " · " + relation)
                .withStyle(ChatFormatting.GRAY)));
        sp.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal(n.officialName())
                        .withStyle(s -> s.withColor(TextColor.fromRgb(lighten(n.color()))))));
    }

    public static void actionBar(ServerPlayer sp, String text, int color) {
        sp.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(text)
                .withStyle(s -> s.withColor(TextColor.fromRgb(color)))));
    }

    /** Éclaircit une couleur sombre pour la rendre lisible sur fond noir. */
    public static int lighten(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        // Weighted brightness from 0 to 255. For 0x202040: r=32, g=32, b=64, so lum = 35648/1000 =
        // 35, which is below the threshold.
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        if (lum >= 110) {
            return rgb;
        }
        // Each channel moves halfway toward 255 and stays within 0 to 255. The example above
        // becomes 143, 143, 159, that is 0x8F8F9F. Bits above the low 24 are dropped here but kept
        // when the colour is returned unchanged.
        r += (255 - r) / 2;
        g += (255 - g) / 2;
        b += (255 - b) / 2;
        return (r << 16) | (g << 8) | b;
    }
}
