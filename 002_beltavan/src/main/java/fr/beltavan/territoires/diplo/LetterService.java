/*
 * Handles diplomatic letters, and only players ranked MINISTRE or above may use them. A login
 * listener tells such players how many letters their nation has not read, and handle serves two
 * actions, 'letter_read' and 'letter_send'. Sending splits the argument on SEP, cleans the subject
 * and body with Outcome.clean, checks a per-nation cooldown against letters.lastSent, stores one
 * Letter and then notifies the recipients. The first field picks the path: '@coalition' addresses
 * the other living coalition members, '*' sends an open letter announced to the whole server, and
 * a UUID targets one other nation.
 */
package fr.beltavan.territoires.diplo;

import fr.beltavan.territoires.nation.Coalitions;
import fr.beltavan.territoires.nation.Letters;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Lettres diplomatiques : de la plume d'un chef ou d'un ministre à une autre
 *  nation, à sa coalition, ou ouvertement à toutes. Lecture/écriture réservées
 *  au chef et aux ministres. */
public final class LetterService {

    /**
     * Control character used as the field separator. Because it is below 0x20, Outcome.clean would
     * also strip it from any subject or body text.
     */
    public static final String SEP = "\u001F";
    /**
     * Minimum gap between two letters from the same nation. It applies to the nation as a whole,
     * not to each player.
     */
    private static final long COOLDOWN_MS = 20_000L;

    private LetterService() {}

    /** À la connexion, signale aux chefs et ministres les lettres non lues de leur nation. */
    public static void register(IEventBus bus) {
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only a ServerPlayer gives access to the server and its NationData.
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            NationData d = NationData.get(sp.getServer());
            Nation n = d.ofPlayer(sp.getUUID());
            if (n == null) return;
            // Ordinary members are never told about unread letters, which matches the read/write
            // restriction in handle.
            if (!n.atLeast(sp.getUUID(), Rank.MINISTRE)) return;
            int u = d.letters().unread(n.id);
            // This picks singular or plural wording. When the count is zero, nothing is sent.
            if (u > 0)
                sp.sendSystemMessage(Msg.info(u == 1
                        ? "✉ 1 lettre diplomatique non lue (onglet Diplomatie › Lettres)."
                        : Tr.f("✉ %s lettres diplomatiques non lues (onglet Diplomatie › Lettres).", u)));
        });
    }

    /** arg « to SEP subject SEP body [SEP replyTo] » ; to = UUID, « * » (ouverte) ou « @coalition ». */
    public static Outcome handle(ServerPlayer sp, String action, String arg) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return Outcome.err("Rejoignez d'abord une nation.");
        if (!n.atLeast(sp.getUUID(), Rank.MINISTRE))
            return Outcome.err("Seuls le chef et les ministres lisent et écrivent les lettres diplomatiques.");
        Letters letters = d.letters();
        long now = System.currentTimeMillis();

        // Any other action falls out of the switch to the 'unknown action' error.
        switch (action) {
            case "letter_read" -> {
                // A malformed id throws IllegalArgumentException and is ignored, and an unknown id
                // yields null. Both cases still return ok with an empty message, so the client
                // sees no error.
                try {
                    Letters.Letter l = letters.byId(UUID.fromString(arg));
                    // The letter is marked read for the reader's whole nation, not for the
                    // individual player.
                    if (l != null) letters.markRead(n.id, l.id());
                } catch (IllegalArgumentException ignored) { }
                return Outcome.ok("");
            }
            case "letter_send" -> {
                // A limit of -1 keeps trailing empty fields. For example, 'id SEP subject SEP'
                // gives 3 parts with an empty body, which is rejected as empty rather than as
                // incomplete.
                String[] parts = arg.split(SEP, -1);
                if (parts.length < 3) return Outcome.err("Lettre incomplète.");
                // The subject is capped at 60 characters on one line. The body allows 800
                // characters and keeps newlines.
                String subject = Outcome.clean(parts[1], 60, false);
                String body = Outcome.clean(parts[2], 800, true);
                if (subject.isEmpty()) return Outcome.err("Donnez un objet à la lettre.");
                if (body.isEmpty()) return Outcome.err("La lettre est vide.");
                // Example: a letter sent 10 000 ms ago gives 10 000 < 20 000, so it is refused.
                // One sent 25 000 ms ago passes.
                if (now - letters.lastSent(n.id) < COOLDOWN_MS)
                    return Outcome.err("Patientez quelques secondes avant d'envoyer une autre lettre.");
                if (parts[0].equals("@coalition")) {
                    Coalitions.Coalition c = d.diplomacy().coalitions().of(n.id);
                    if (c == null) return Outcome.err("Votre nation n'est dans aucune coalition.");
                    // Destinataires : les autres membres encore existants de la coalition.
                    List<UUID> group = new ArrayList<>();
                    // This skips the sender itself and any member id whose nation no longer
                    // exists.
                    for (UUID m : c.members) if (!m.equals(n.id) && d.byId(m) != null) group.add(m);
                    if (group.isEmpty()) return Outcome.err("Votre coalition n'a pas d'autre membre.");
                    UUID reply = null;
                    if (parts.length > 3 && !parts[3].isEmpty()) {
                        // An unparsable reply id is dropped, and the letter goes out without a
                        // reply link.
                        try { reply = UUID.fromString(parts[3]); } catch (IllegalArgumentException ignored) { }
                    }
                    // Any rank other than CHEF is signed as 'ministre'. The same format is rebuilt
                    // in the single-nation path below.
                    String signer = Tr.f("%s, %s de %s",
                            sp.getGameProfile().getName(),
                            n.rankOf(sp.getUUID()) == Rank.CHEF ? "chef" : "ministre",
                            n.officialName());
                    // Une seule lettre, adressée à tout le groupe.
                    letters.add(new Letters.Letter(UUID.randomUUID(), n.id,
                            c.id, n.officialName(),
                            Tr.f("coalition « %s »", c.name), signer, subject, body, now, reply, group));
                    // Each member's leaders get a notice. Here mn cannot be null, because the
                    // group kept only existing nations.
                    for (UUID m : group) {
                        Nation mn = d.byId(m);
                        CoalitionService.notifyLeaders(server, mn,
                                Msg.info(Tr.f("✉ Lettre de %s à la coalition « %s » : « %s » (onglet Diplomatie › Lettres).",
                                        n.officialName(), c.name, subject)));
                    }
                    // The count excludes the sender. For example, a coalition of four gives '3
                    // autres nations'.
                    return Outcome.ok(Tr.f("Lettre envoyée aux %s autres nations de la coalition « %s ».",
                            group.size(), c.name));
                }
                // to stays null for '*'. That stores the letter with a null recipient id and an
                // empty recipient name, which marks it as open.
                Nation to = null;
                if (!parts[0].equals("*")) {
                    try { to = d.byId(UUID.fromString(parts[0])); }
                    catch (IllegalArgumentException ignored) { }
                    // An unparsable id, an unknown nation and the sender's own nation all get the
                    // same message.
                    if (to == null || to.id.equals(n.id)) return Outcome.err("Choisissez une autre nation dans la liste.");
                }
                UUID reply = null;
                if (parts.length > 3 && !parts[3].isEmpty()) {
                    try { reply = UUID.fromString(parts[3]); } catch (IllegalArgumentException ignored) { }
                }
                String signer = Tr.f("%s, %s de %s",
                        sp.getGameProfile().getName(),
                        n.rankOf(sp.getUUID()) == Rank.CHEF ? "chef" : "ministre",
                        n.officialName());
                // This uses the Letter constructor without a member list, unlike the coalition
                // path.
                Letters.Letter l = new Letters.Letter(UUID.randomUUID(), n.id,
                        to == null ? null : to.id, n.officialName(),
                        to == null ? "" : to.officialName(), signer, subject, body, now, reply);
                letters.add(l);
                if (to == null) {
                    server.getPlayerList().broadcastSystemMessage(
                            Msg.info(Tr.f("✉ Lettre ouverte de %s : « %s » (onglet Diplomatie › Lettres).",
                                    n.officialName(), subject)), false);
                    return Outcome.ok("Lettre ouverte envoyée à toutes les nations.");
                }
                // Only the recipient nation's leaders are notified, not every player.
                CoalitionService.notifyLeaders(server, to,
                        Msg.info(Tr.f("✉ Lettre diplomatique de %s : « %s » (onglet Diplomatie › Lettres).",
                                n.officialName(), subject)));
                return Outcome.ok(Tr.f("Lettre envoyée à %s.", to.officialName()));
            }
            default -> { }
        }
        // Reached only for an action that neither case matched.
        return Outcome.err("Action inconnue.");
    }
}
