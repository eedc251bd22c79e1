/*
 * Registers /trust and /untrust, which grant, list and withdraw build permits kept in a nation's
 * trusted map keyed by player UUID. Each permit holds a name, an expiry (0 means none) and an
 * array of state ids (empty means the whole territory). Granting and withdrawing both go through
 * gestionnaire, which returns null after reporting the failure, so callers just return 0; etat
 * turns "", a state name or nothing into a state id, with 0 meaning no match. Every change marks
 * NationData dirty so it is saved.
 */
package fr.beltavan.territoires.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Permis de construire : joueurs de confiance d'une nation ({@link Nation#trusted}), qui
 * construisent sur son territoire tant qu'ils ne lui sont pas ennemis.
 * <pre>
 *  /trust                                   liste les permis
 *  /trust &lt;joueur&gt; [durée] [ici|État]       (chef/ministre) accorde un permis : 12h, 24h, 7j…
 *                                           (rien = sans limite), sur tout le territoire ou un État
 *  /untrust &lt;joueur&gt; [État]                 (chef/ministre) retire le permis, ou un de ses États
 * </pre>
 */
public final class TrustCommands {
    private TrustCommands() {}

    /**
     * One to four digits followed by a unit: h is hours, and j or d are days. For example "7j"
     * becomes 7 × 86,400,000 = 604,800,000 ms.
     */
    private static final Pattern DUREE = Pattern.compile("(\\d{1,4})([hjd])");

    /** États de la nation du joueur. */
    private static final SuggestionProvider<CommandSourceStack> ETATS = (ctx, b) -> {
        Nation n = nation(ctx);
        // Gives no suggestions when the player has no nation or states are not loaded.
        if (n == null || !Etats.estCharge()) return b.buildFuture();
        List<String> noms = new ArrayList<>();
        // State ids the registry no longer knows are skipped rather than suggested.
        for (int st : n.states) {
            Etat e = Etats.get().parId(st);
            if (e != null) noms.add(e.nom());
        }
        return SharedSuggestionProvider.suggest(noms, b);
    };

    /** Joueurs qui ont un permis de la nation du joueur. */
    private static final SuggestionProvider<CommandSourceStack> PERMIS = (ctx, b) -> {
        // Suggests the names stored in the permits, so players who are offline can still be
        // completed.
        Nation n = nation(ctx);
        return n == null ? b.buildFuture()
                : SharedSuggestionProvider.suggest(n.trusted.values().stream().map(Nation.Trust::name), b);
    };

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Branches: no argument lists permits; a player alone grants an unlimited permit on the
        // whole territory; "ici" targets the state underfoot; a duration can then be followed by
        // "ici" or a greedy state name, which may contain spaces.
        d.register(Commands.literal("trust")
                .executes(TrustCommands::list)
                .then(Commands.argument("joueur", GameProfileArgument.gameProfile())
                        .executes(c -> trust(c, null, null))
                        .then(Commands.literal("ici").executes(c -> trust(c, null, "")))
                        .then(Commands.argument("duree", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("12h", "24h", "7j"), b))
                                .executes(c -> trust(c, StringArgumentType.getString(c, "duree"), null))
                                .then(Commands.literal("ici")
                                        .executes(c -> trust(c, StringArgumentType.getString(c, "duree"), "")))
                                .then(Commands.argument("etat", StringArgumentType.greedyString()).suggests(ETATS)
                                        .executes(c -> trust(c, StringArgumentType.getString(c, "duree"),
                                                StringArgumentType.getString(c, "etat")))))));
        // The player is a plain word matched against stored permit names, not a game profile, so
        // it works without the player being online or resolvable.
        d.register(Commands.literal("untrust")
                .then(Commands.argument("joueur", StringArgumentType.word()).suggests(PERMIS)
                        .executes(c -> untrust(c, null))
                        .then(Commands.argument("etat", StringArgumentType.greedyString()).suggests(ETATS)
                                .executes(c -> untrust(c, StringArgumentType.getString(c, "etat"))))));
    }

    // ---- helpers ----
    private static Nation nation(CommandContext<CommandSourceStack> c) {
        // Returns null for non-player sources such as the console.
        ServerPlayer p = c.getSource().getPlayer();
        return p == null ? null : NationData.get(c.getSource().getServer()).ofPlayer(p.getUUID());
    }

    /**
     * Returns 0 so callers can write return fail(...) as the command result.
     */
    private static int fail(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendFailure(Msg.error(text));
        return 0;
    }

    /** Nation du joueur, s'il y est chef ou ministre ; sinon null, échec déjà signalé. */
    private static Nation gestionnaire(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        Nation n = NationData.get(c.getSource().getServer()).ofPlayer(p.getUUID());
        if (n == null) fail(c, "Vous n'appartenez à aucune nation.");
        else if (!n.atLeast(p.getUUID(), Rank.MINISTRE)) {
            fail(c, "Seuls le chef et les ministres gèrent les permis de construire.");
            return null;
        }
        return n;
    }

    /** État de la nation : celui sous les pieds du joueur ({@code ""}), ou par son nom. 0 si aucun. */
    private static int etat(ServerPlayer p, Nation n, String lieu) {
        // Returns 0, meaning no state, whenever the state registry is not loaded.
        if (!Etats.estCharge()) return 0;
        if (lieu.isEmpty()) {
            // The state under the player only counts if the player's nation owns it.
            int st = Etats.get().idDuChunk(p.chunkPosition());
            return n.states.contains(st) ? st : 0;
        }
        for (int st : n.states) {
            Etat e = Etats.get().parId(st);
            // The name comparison ignores case and surrounding spaces; the first matching state
            // wins.
            if (e != null && e.nom().equalsIgnoreCase(lieu.trim())) return st;
        }
        return 0;
    }

    private static String noms(int[] etats) {
        List<String> out = new ArrayList<>();
        for (int st : etats) {
            Etat e = Etats.estCharge() ? Etats.get().parId(st) : null;
            // Ids the registry cannot resolve are shown as "#" followed by the id.
            out.add(e == null ? "#" + st : e.nom());
        }
        return String.join(", ", out);
    }

    private static String ou(int[] etats) {
        return etats.length == 0 ? Tr.f("sur tout le territoire") : Tr.f("en %s", noms(etats));
    }

    // ---- commandes ----
    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        NationData d = NationData.get(c.getSource().getServer());
        Nation n = d.ofPlayer(p.getUUID());
        if (n == null) return fail(c, "Vous n'appartenez à aucune nation.");
        long now = System.currentTimeMillis();
        // Expired permits are dropped before listing, and the data is marked dirty only if one was
        // removed.
        if (n.trusted.values().removeIf(t -> !t.valid(now))) d.setDirty();
        if (n.trusted.isEmpty()) {
            p.sendSystemMessage(Msg.info("Aucun permis de construire. « /trust <joueur> [durée] » pour en accorder un."));
            return 1;
        }
        p.sendSystemMessage(Msg.info(Tr.f("Permis de construire de %s :", n.officialName())));
        for (Nation.Trust t : n.trusted.values()) {
            p.sendSystemMessage(Msg.info(Tr.f("%s : %s, %s.", t.name(), ou(t.states()),
                    t.until() == 0 ? Tr.f("sans limite") : Tr.f("encore %s", Fmt.duration(t.until() - now)))));
        }
        // The command result is the number of permits still valid.
        return n.trusted.size();
    }

    /** duree null = sans limite ; lieu null = tout le territoire, "" = l'État où l'on se tient. */
    private static int trust(CommandContext<CommandSourceStack> c, String duree, String lieu)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = gestionnaire(c, p);
        if (n == null) return 0;
        // Only the first resolved profile is used.
        var all = GameProfileArgument.getGameProfiles(c, "joueur");
        if (all.isEmpty()) return fail(c, "Joueur introuvable.");
        var gp = all.iterator().next();
        // Members of the nation are refused a permit.
        if (n.isMember(gp.getId())) return fail(c, Tr.f("%s est déjà membre de votre nation.", gp.getName()));
        long ms = 0;
        if (duree != null) {
            Matcher m = DUREE.matcher(duree.toLowerCase(Locale.ROOT));
            // The input is lowercased first, so "24H" becomes 24 × 3,600,000 = 86,400,000 ms;
            // input that does not match, or "0h", yields 0 and is rejected below.
            ms = m.matches() ? Long.parseLong(m.group(1)) * (m.group(2).equals("h") ? 3_600_000L : 86_400_000L) : 0;
            if (ms <= 0) return fail(c, "Durée illisible : 12h, 24h, 7j… (rien = sans limite).");
        }
        long now = System.currentTimeMillis();
        // Stays empty, meaning the whole territory, when no place is given.
        int[] etats = new int[0];
        if (lieu != null) {
            int st = etat(p, n, lieu);
            if (st == 0) return fail(c, lieu.isEmpty() ? "Placez-vous dans un État de votre nation."
                    : Tr.f("État inconnu ou hors de votre nation : %s.", lieu));
            // Un permis déjà limité à des États s'étend à celui-ci.
            Nation.Trust avant = n.trusted.get(gp.getId());
            // An existing valid permit limited to states gains the new one without duplicates: {3,
            // 5} plus 5 stays {3, 5}, plus 7 gives {3, 5, 7}. An expired permit, or one covering
            // the whole territory, is replaced by a permit on this state alone.
            etats = avant != null && avant.valid(now) && avant.states().length > 0
                    ? IntStream.concat(Arrays.stream(avant.states()), IntStream.of(st)).distinct().toArray()
                    : new int[]{st};
        }
        // Replaces any previous permit for this player, including its expiry: the new expiry is
        // now plus ms, or 0 for no limit.
        n.trusted.put(gp.getId(), new Nation.Trust(gp.getName(), ms == 0 ? 0 : now + ms, etats));
        NationData.get(c.getSource().getServer()).setDirty();
        String ou = ou(etats);
        String quand = ms == 0 ? Tr.f("sans limite") : Tr.f("pendant %s", Fmt.duration(ms));
        // The grantee is told only if online; the granter always gets the confirmation.
        ServerPlayer cible = c.getSource().getServer().getPlayerList().getPlayer(gp.getId());
        if (cible != null) cible.sendSystemMessage(Msg.info(Tr.f("%s vous accorde un permis de construire %s (%s).",
                n.officialName(), ou, quand)));
        c.getSource().sendSuccess(() -> Msg.ok(Tr.f("Permis de construire accordé à %s %s (%s).",
                gp.getName(), ou, quand)), false);
        return 1;
    }

    /** lieu null = tout le permis. */
    private static int untrust(CommandContext<CommandSourceStack> c, String lieu) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Nation n = gestionnaire(c, p);
        if (n == null) return 0;
        String nom = StringArgumentType.getString(c, "joueur");
        UUID u = null;
        for (Map.Entry<UUID, Nation.Trust> e : n.trusted.entrySet())
            if (e.getValue().name().equalsIgnoreCase(nom)) u = e.getKey();
        if (u == null) return fail(c, Tr.f("%s n'a pas de permis de construire chez vous.", nom));
        Nation.Trust t = n.trusted.get(u);
        String msg;
        if (lieu == null) {
            // Without a state, the whole permit goes, whatever states it covered.
            n.trusted.remove(u);
            msg = Tr.f("Permis de construire de %s retiré.", t.name());
        } else {
            int st = etat(p, n, lieu);
            if (st == 0) return fail(c, Tr.f("État inconnu ou hors de votre nation : %s.", lieu));
            // Un permis sans limite d'États couvre tous ceux de la nation.
            int[] avant = t.states().length == 0 ? n.states.toIntArray() : t.states();
            // Example: nation states {1, 2, 3} and a whole-territory permit; removing 2 leaves a
            // permit limited to {1, 3}.
            int[] reste = Arrays.stream(avant).filter(x -> x != st).toArray();
            // Equal lengths mean the state was not in the permit, so nothing changes.
            if (reste.length == avant.length) return fail(c, Tr.f("Le permis de %s ne couvre pas %s.", t.name(), lieu));
            // When no state is left the permit is deleted, because an empty state array would mean
            // the whole territory.
            if (reste.length == 0) n.trusted.remove(u);
            else n.trusted.put(u, new Nation.Trust(t.name(), t.until(), reste));
            msg = Tr.f("%s ne construit plus en %s.", t.name(), noms(new int[]{st}));
        }
        NationData.get(c.getSource().getServer()).setDirty();
        ServerPlayer cible = c.getSource().getServer().getPlayerList().getPlayer(u);
        if (cible != null) cible.sendSystemMessage(Msg.info(Tr.f("%s : %s", n.officialName(), msg)));
        c.getSource().sendSuccess(() -> Msg.ok(msg), false);
        return 1;
    }
}
