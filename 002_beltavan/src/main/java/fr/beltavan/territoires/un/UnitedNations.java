/*
 * Runs a weekly assembly where nations vote on queued resolutions, and keeps that state as world
 * saved data. A server tick listener checks the clock every 200 ticks. It announces the meeting
 * ahead of time, opens the vote when the configured slot arrives, and closes it once sessionEnd
 * passes. Closing counts the votes and applies each adopted resolution to NationData. Outside a
 * session, the /onu commands let a chief or minister file or withdraw resolutions. During a
 * session they can only vote. All state lives in one instance fetched through get, and every
 * change calls setDirty so it is saved with the world.
 */
package fr.beltavan.territoires.un;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * ONU du serveur : chaque semaine (jour et heure configurables), les nations
 * votent sur les résolutions déposées au cours de la semaine. Une voix par
 * nation (chef ou ministre). Le vote dure quelques minutes puis les résolutions
 * adoptées s'appliquent : sanctions économiques, levée de sanctions, condamnation
 * PP, aide internationale, ou simple déclaration.
 */
public final class UnitedNations extends SavedData {

    /**
     * Each kind's id is the subcommand name under /onu proposer and the string stored in NBT. Its
     * title is a format pattern, and every kind except DECLARATION fills it with the target
     * nation's name.
     */
    public enum Kind {
        SANCTION("sanction", "Sanctions contre %s"),
        LEVEE("levee", "Levée des sanctions contre %s"),
        CONDAMNATION("condamnation", "Condamnation de %s"),
        AIDE("aide", "Aide internationale à %s"),
        DECLARATION("declaration", "Déclaration");

        public final String id, title;
        Kind(String id, String title) { this.id = id; this.title = title; }

        /**
         * Matches ids case-insensitively and returns null for an unknown id, which read uses to
         * drop a stored entry.
         */
        static Kind of(String s) {
            for (Kind k : values()) if (k.id.equalsIgnoreCase(s)) return k;
            return null;
        }
    }

    /** Une résolution déposée à l'ONU. target == null pour une déclaration pure. */
    public static final class Resolution {
        /**
         * This is a public sequence number taken from the instance counter. It is not a list
         * index: vote, withdraw and the chat buttons all look a resolution up by this value.
         */
        int number;
        Kind kind;
        /**
         * Both fields hold nation ids, not player ids. Votes are keyed by the voting nation's id,
         * so each nation holds at most one vote per resolution.
         */
        UUID author, target;
        String text;
        final Map<UUID, Integer> votes = new LinkedHashMap<>(); // +1 pour, -1 contre, 0 abstention
        String result = "";
    }

    /**
     * pending holds resolutions waiting for or under vote. history holds closed ones, trimmed to
     * the newest 100 in close.
     */
    final List<Resolution> pending = new ArrayList<>();
    final List<Resolution> history = new ArrayList<>();
    /**
     * The next resolution number. Loading clamps it to at least 1, and it only ever increases.
     */
    int next = 1;
    long sessionEnd; // > 0 : vote ouvert jusqu'à cet instant
    /**
     * Start time of the last session in epoch milliseconds. tick uses it to avoid opening a second
     * session within an hour.
     */
    long lastSessionStart;

    /**
     * There is one shared instance per server, stored in the overworld's data storage under a
     * fixed key. The first call creates an empty one through the constructor, and later calls load
     * it with load.
     */
    static UnitedNations get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(UnitedNations::new, UnitedNations::load), "paxterritoires_onu");
    }

    /** Prochaine séance : le jour configuré à l'heure configurée, aujourd'hui tant que la séance n'est pas finie. */
    static ZonedDateTime nextStart(long now) {
        // An invalid configured zone id falls back to a fixed zone instead of breaking the whole
        // schedule check.
        ZoneId z;
        try { z = ZoneId.of(Config.UN_ZONE.get()); } catch (RuntimeException e) { z = ZoneId.of("Europe/Paris"); }
        ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), z);
        ZonedDateTime s = t.withHour(Config.get(Config.UN_HOUR))
                .withMinute(Config.get(Config.UN_MINUTE)).withSecond(0).withNano(0);
        // The configured day is an ISO number, where 1 is Monday and 7 is Sunday. The loop moves
        // forward one day at a time until it reaches that day with a start that is later than now
        // minus the session duration. Example with Saturday 21:00 and a 10 min duration: at
        // Saturday 21:05 it returns today's 21:00, because the session is still running. At 21:15
        // it moves on to next Saturday.
        DayOfWeek day = DayOfWeek.of(Config.get(Config.UN_DAY));
        while (s.getDayOfWeek() != day || !s.isAfter(t.minusMinutes(Config.get(Config.UN_DURATION)))) s = s.plusDays(1);
        return s;
    }

    /**
     * Registers the /onu command tree and the periodic scheduler on the given event bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
        bus.addListener((ServerTickEvent.Post e) -> {
            // The counter is incremented even while the feature is disabled. At the standard 20
            // ticks per second, the check runs every 10 s.
            if (++ticks % 200 != 0 || !Config.get(Config.UN)) return; // vérif toutes les 10 s
            tick(e.getServer(), System.currentTimeMillis());
        });
    }

    /**
     * A static counter shared by the whole server and never saved. It only paces the checks.
     */
    private static int ticks;

    /**
     * Called with the current time. While a vote is open, it only watches for the vote's end.
     * Otherwise it handles the reminders and the opening.
     */
    static void tick(MinecraftServer s, long now) {
        UnitedNations un = get(s);
        if (un.sessionEnd > 0) { // vote en cours : clôture à échéance
            if (now >= un.sessionEnd) close(s, un);
            return;
        }
        // before is the time left until the next start, in milliseconds.
        long start = nextStart(now).toInstant().toEpochMilli();
        long before = start - now;
        // Each window is 10 s wide, matching the check interval, so each reminder fires about
        // once. Minutes are rounded up. For example, 3,595,000 ms gives (3,595,000 + 59,999) /
        // 60,000 = 60 min, and 595,000 ms gives 10 min.
        if ((before <= 3_600_000L && before > 3_590_000L) || (before <= 600_000L && before > 590_000L)) {
            broadcast(s, Msg.info(Tr.f("Réunion de l'ONU dans %s min : %s résolution(s) à l'ordre du jour. /onu",
                    (before + 59_999) / 60_000, un.pending.size())));
        }
        // After an admin closes a session early, nextStart still returns today's slot, so before
        // stays at or below zero. The one-hour gap since lastSessionStart keeps that from
        // reopening the session right away.
        if (before <= 0 && now - un.lastSessionStart > 3_600_000L) open(s, un, now);
    }

    /**
     * Sets the end time and saves, then announces each pending resolution. It is used both by the
     * scheduler and by the admin ouvrir command.
     */
    static void open(MinecraftServer s, UnitedNations un, long now) {
        un.lastSessionStart = now;
        // The configured duration is in minutes. For example, 10 gives now + 600,000 ms.
        un.sessionEnd = now + Config.get(Config.UN_DURATION) * 60_000L;
        un.setDirty();
        broadcast(s, Tr.c("══ ").withStyle(ChatFormatting.AQUA)
                .append(Tr.c("Réunion hebdomadaire de l'ONU : la séance est ouverte"))
                .append(" ══"));
        // The session stays open even with an empty agenda, and close will then just clear it when
        // the time runs out.
        if (un.pending.isEmpty()) {
            broadcast(s, Msg.info("Aucune résolution à l'ordre du jour cette semaine."));
            return;
        }
        for (Resolution r : un.pending) broadcastVote(s, r);
        broadcast(s, Msg.info(Tr.f("Vote ouvert pendant %s minutes : une voix par nation (chef ou ministre).",
                Config.get(Config.UN_DURATION))));
    }

    /** Résolution visible par tous ; boutons de vote pour les chefs et ministres. */
    static void broadcastVote(MinecraftServer s, Resolution r) {
        // Every online player sees the resolution line. Only players whose nation ranks them at
        // least MINISTRE also get the clickable vote buttons.
        NationData d = NationData.get(s);
        MutableComponent line = title(d, r);
        for (ServerPlayer sp : s.getPlayerList().getPlayers()) {
            sp.sendSystemMessage(line);
            Nation n = d.ofPlayer(sp.getUUID());
            if (n != null && n.atLeast(sp.getUUID(), Rank.MINISTRE)) {
                sp.sendSystemMessage(Tr.c("   ")
                        .append(button("Pour", "/onu voter " + r.number + " pour", ChatFormatting.GREEN)).append(" ")
                        .append(button("Contre", "/onu voter " + r.number + " contre", ChatFormatting.RED)).append(" ")
                        .append(button("Abstention", "/onu voter " + r.number + " abstention", ChatFormatting.GRAY)));
            }
        }
    }

    /**
     * Builds the one-line label "#number title — author : « text »". A deleted target or author
     * nation shows as "?", and an empty text leaves out the quoted part.
     */
    static MutableComponent title(NationData d, Resolution r) {
        Nation t = r.target == null ? null : d.byId(r.target);
        Nation a = d.byId(r.author);
        // Declarations have no target, so their title is formatted without an argument.
        String head = r.kind == Kind.DECLARATION ? Tr.f(r.kind.title)
                : Tr.f(r.kind.title, t == null ? "?" : t.officialName());
        return Tr.c("#" + r.number + " ").withStyle(ChatFormatting.AQUA)
                .append(Tr.c(head).withStyle(ChatFormatting.WHITE))
                .append(Tr.c(" — " + (a == null ? "?" : a.shortName())
                        + (r.text.isEmpty() ? "" : " : « " + r.text + " »")).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Tallies and applies every pending resolution, moves them all to history, then clears the
     * agenda and ends the session. It is used when the time runs out and by the admin fermer
     * command.
     */
    static void close(MinecraftServer s, UnitedNations un) {
        NationData d = NationData.get(s);
        long now = System.currentTimeMillis();
        broadcast(s, Tr.c("══ ").withStyle(ChatFormatting.AQUA)
                .append(Tr.c("Fin de la séance de l'ONU : résultats")).append(" ══"));
        for (Resolution r : un.pending) {
            int pour = 0, contre = 0, abst = 0;
            for (int v : r.votes.values()) {
                if (v > 0) pour++;
                else if (v < 0) contre++;
                else abst++;
            }
            // Abstentions do not count toward the quorum. With a quorum of 3, votes of 2 for and 1
            // against are adopted. Votes of 1 for, 1 against and 5 abstentions end without quorum.
            boolean quorum = pour + contre >= Config.get(Config.UN_QUORUM);
            boolean adopted = quorum && pour > contre;
            // The stored result keeps the outcome and the raw for/against/abstain counts, for
            // example "adoptée (2/1/0)". historyCmd shows it later.
            r.result = (adopted ? "adoptée" : quorum ? "rejetée" : "sans quorum") + " (" + pour + "/" + contre + "/" + abst + ")";
            var res = title(d, r).append(Tr.c(" → ").withStyle(ChatFormatting.GRAY))
                    .append(Tr.c(adopted ? "adoptée" : quorum ? "rejetée" : "rejetée, pas assez de votants")
                            .withStyle(adopted ? ChatFormatting.GREEN : ChatFormatting.RED))
                    .append(Tr.c(" " + Tr.f("(pour %s, contre %s, abstention %s)", pour, contre, abst))
                            .withStyle(ChatFormatting.GRAY));
            broadcast(s, res);
            // Rejected resolutions go to history too. Once pushed past 100 entries, history drops
            // its oldest entries first.
            if (adopted) apply(s, d, r, now);
            un.history.add(r);
        }
        while (un.history.size() > 100) un.history.remove(0);
        // After clearing, sessionEnd set to 0 marks the vote as closed, and both saved datasets
        // are marked dirty because apply may have changed nations.
        un.pending.clear();
        un.sessionEnd = 0;
        un.setDirty();
        d.setDirty();
    }

    /**
     * Applies an adopted resolution. A targeted kind whose target nation no longer exists does
     * nothing and sends no announcement.
     */
    static void apply(MinecraftServer s, NationData d, Resolution r, long now) {
        Nation t = r.target == null ? null : d.byId(r.target);
        switch (r.kind) {
            case SANCTION -> {
                if (t == null) return;
                // Stores an expiry timestamp for the nation id. A second adopted sanction replaces
                // the expiry and does not add to it.
                d.unSanctions.put(t.id, now + Config.get(Config.UN_SANCTION_DAYS) * 86_400_000L);
                broadcast(s, Msg.error(Tr.f("%s est sous sanctions de l'ONU pendant %s jours : embargo de toutes les nations, plus de marché mondial.",
                        t.officialName(), Config.get(Config.UN_SANCTION_DAYS))));
            }
            case LEVEE -> {
                if (t == null) return;
                d.unSanctions.remove(t.id);
                broadcast(s, Msg.ok(Tr.f("Les sanctions contre %s sont levées.", t.officialName())));
            }
            case CONDAMNATION -> {
                if (t == null) return;
                // The penalty is floored at zero. For example, a nation with 30 PP and a penalty
                // of 50 ends at 0.
                t.pp = Math.max(0, t.pp - Config.get(Config.UN_CONDEMN_PP));
                broadcast(s, Msg.error(Tr.f("%s est condamné par l'ONU : -%s PP.", t.officialName(), Config.get(Config.UN_CONDEMN_PP))));
            }
            case AIDE -> {
                // Chaque nation ayant voté pour verse une aide au bénéficiaire (si elle le peut).
                if (t == null) return;
                double total = 0;
                for (Map.Entry<UUID, Integer> en : r.votes.entrySet()) {
                    // Only nations that voted for give money. A target that voted for its own aid
                    // is skipped.
                    if (en.getValue() <= 0 || en.getKey().equals(t.id)) continue;
                    Nation g = d.byId(en.getKey());
                    if (g == null) continue;
                    Money.settle(g, now);
                    // Each donor pays the configured amount, capped at its own treasury and never
                    // below zero. With an amount of 500, a treasury of 300 pays 300, and a
                    // negative treasury pays 0.
                    double pay = Math.max(0, Math.min(g.treasury, Config.get(Config.UN_AID_PER_NATION)));
                    g.treasury -= pay; // Trésor des nations uniquement
                    total += pay;
                }
                // Money.settle is called on each donor before its treasury is read, and on the
                // target before the total is credited.
                Money.settle(t, now);
                t.treasury += total;
                broadcast(s, Msg.ok(Tr.f("Aide internationale : %s reçoit %s pax des nations qui ont voté pour.", t.officialName(), Math.round(total))));
            }
            case DECLARATION -> broadcast(s, Msg.ok(Tr.f("Déclaration adoptée par l'ONU : %s", r.text)));
        }
    }

    // ────────────────────────────── commandes ──────────────────────────────

    static void broadcast(MinecraftServer s, Component c) { s.getPlayerList().broadcastSystemMessage(c, false); }

    /**
     * Returns a "[label]" chat component that runs the given command when clicked and shows that
     * command on hover.
     */
    static MutableComponent button(String label, String cmd, ChatFormatting color) {
        return Tr.c("[").append(Tr.c(label)).append("]").withStyle(st -> st.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Tr.c(cmd))));
    }

    /**
     * Builds /onu: the agenda with no argument, plus proposer, voter, retirer, historique, and
     * seance for operators only.
     */
    private static void commands(CommandDispatcher<CommandSourceStack> disp) {
        // Suggests each nation's countryId, which is the key propose later looks up with
        // byCountry.
        SuggestionProvider<CommandSourceStack> nations = (ctx, b) -> SharedSuggestionProvider.suggest(
                NationData.get(ctx.getSource().getServer()).all().stream().map(n -> n.countryId), b);

        // Une sous-commande par type : le motif (ou le texte) en argument libre.
        var proposer = literal("proposer");
        // A null motif tells propose that the resolution is a declaration, whose greedy text
        // argument is named texte. The other kinds pass "" when no motif is given.
        for (Kind k : Kind.values()) {
            if (k == Kind.DECLARATION) {
                proposer.then(literal(k.id).then(argument("texte", StringArgumentType.greedyString())
                        .executes(c -> propose(c, k, null))));
            } else {
                // pays is a single word, so nation ids with spaces cannot be typed. The optional
                // motif takes the rest of the line.
                proposer.then(literal(k.id).then(argument("pays", StringArgumentType.word()).suggests(nations)
                        .executes(c -> propose(c, k, ""))
                        .then(argument("motif", StringArgumentType.greedyString())
                                .executes(c -> propose(c, k, StringArgumentType.getString(c, "motif"))))));
            }
        }

        // Vote numbers start at 1, and Brigadier rejects smaller values before vote runs.
        disp.register(literal("onu")
                .executes(UnitedNations::agenda)
                .then(proposer)
                .then(literal("voter").then(argument("numero", IntegerArgumentType.integer(1))
                        .then(literal("pour").executes(c -> vote(c, 1)))
                        .then(literal("contre").executes(c -> vote(c, -1)))
                        .then(literal("abstention").executes(c -> vote(c, 0)))))
                .then(literal("retirer").then(argument("numero", IntegerArgumentType.integer(1))
                        .executes(UnitedNations::withdraw)))
                .then(literal("historique").executes(UnitedNations::historyCmd))
                .then(literal("seance").requires(s -> s.hasPermission(2))
                        .then(literal("ouvrir").executes(c -> {
                            // Refuses a second opening so that the running session's end time is
                            // not reset.
                            UnitedNations un = get(c.getSource().getServer());
                            if (un.sessionEnd > 0) return fail(c, "La séance est déjà ouverte.");
                            open(c.getSource().getServer(), un, System.currentTimeMillis());
                            return 1;
                        }))
                        .then(literal("fermer").executes(c -> {
                            // sessionEnd at 0 means no vote is open.
                            UnitedNations un = get(c.getSource().getServer());
                            if (un.sessionEnd == 0) return fail(c, "Aucune séance ouverte.");
                            close(c.getSource().getServer(), un);
                            return 1;
                        }))));
    }

    /**
     * Sends a red error to the source and returns 0, which Brigadier treats as a failed command.
     */
    static int fail(CommandContext<CommandSourceStack> c, String m) {
        c.getSource().sendFailure(Tr.c(m));
        return 0;
    }

    /** Le chef ou un ministre : les seuls à représenter leur nation à l'ONU. */
    static Nation official(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Fails with an exception for non-player sources. For a player without the required rank,
        // it sends the error itself and returns null, and callers must then return 0.
        var sp = c.getSource().getPlayerOrException();
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        if (n == null || !n.atLeast(sp.getUUID(), Rank.MINISTRE)) {
            fail(c, "Seuls le chef et les ministres représentent leur nation à l'ONU.");
            return null;
        }
        return n;
    }

    /**
     * Shows the session state, the pending resolutions (with vote buttons only while a vote is
     * open), and the current sanctions.
     */
    static int agenda(CommandContext<CommandSourceStack> c) {
        MinecraftServer s = c.getSource().getServer();
        UnitedNations un = get(s);
        NationData d = NationData.get(s);
        long now = System.currentTimeMillis();
        if (un.sessionEnd > 0) {
            // Remaining minutes are rounded up. For example, 61 s left shows 2 min.
            c.getSource().sendSuccess(() -> Msg.ok(Tr.f("Séance ouverte : vote encore %s min.",
                    (un.sessionEnd - now + 59_999) / 60_000)), false);
        } else {
            // The date is formatted in the zone that nextStart picked.
            ZonedDateTime st = nextStart(now);
            String when = String.format("%02d/%02d %02dh%02d",
                    st.getDayOfMonth(), st.getMonthValue(), st.getHour(), st.getMinute());
            c.getSource().sendSuccess(() -> Msg.info(Tr.f("Prochaine réunion de l'ONU : %s (heure de Paris).", when)), false);
        }
        if (un.pending.isEmpty()) {
            c.getSource().sendSuccess(() -> Msg.info("Aucune résolution déposée. /onu proposer <sanction|levee|condamnation|aide> <pays> [motif], /onu proposer declaration <texte>"), false);
        }
        for (Resolution r : un.pending) {
            MutableComponent line = title(d, r);
            if (un.sessionEnd > 0) {
                line.append(" ").append(button("Pour", "/onu voter " + r.number + " pour", ChatFormatting.GREEN))
                        .append(" ").append(button("Contre", "/onu voter " + r.number + " contre", ChatFormatting.RED))
                        .append(" ").append(button("Abstention", "/onu voter " + r.number + " abstention", ChatFormatting.GRAY));
            }
            c.getSource().sendSuccess(() -> line, false);
        }
        // Sanctions en vigueur.
        for (Map.Entry<UUID, Long> en : d.unSanctions.entrySet()) {
            Nation n = d.byId(en.getKey());
            // Expired entries stay in the map but are skipped here.
            if (n == null || en.getValue() <= now) continue;
            // Hours are truncated. For example, 5,399,000 ms left shows 1 h.
            long h = (en.getValue() - now) / 3_600_000L;
            c.getSource().sendSuccess(() -> Msg.error(Tr.f("Sous sanctions : %s (encore %s h).", n.officialName(), h)), false);
        }
        return 1;
    }

    /**
     * Files a resolution on the agenda. Filing is refused during a session, over the per-nation
     * cap, or over the overall cap of 15.
     */
    static int propose(CommandContext<CommandSourceStack> c, Kind k, String motif) throws CommandSyntaxException {
        Nation n = official(c);
        if (n == null) return 0;
        MinecraftServer s = c.getSource().getServer();
        UnitedNations un = get(s);
        if (un.sessionEnd > 0) return fail(c, "Séance en cours : déposez votre résolution pour la semaine prochaine, après la séance.");
        // The per-nation cap counts only this week's pending resolutions. Closed or withdrawn ones
        // no longer count.
        long mine = un.pending.stream().filter(r -> r.author.equals(n.id)).count();
        if (mine >= Config.get(Config.UN_MAX_PER_NATION))
            return fail(c, Tr.f("Votre nation a déjà déposé %s résolutions cette semaine.", mine));
        if (un.pending.size() >= 15) return fail(c, "L'ordre du jour est plein (15 résolutions).");
        Resolution r = new Resolution();
        r.number = un.next++;
        r.kind = k;
        r.author = n.id;
        // Declarations take their whole text from the texte argument and have no target.
        if (motif == null) { // déclaration
            r.text = StringArgumentType.getString(c, "texte");
        } else {
            Nation t = NationData.get(s).byCountry(StringArgumentType.getString(c, "pays"));
            if (t == null) return fail(c, "Nation inconnue.");
            // Lifting sanctions can only be proposed against a nation that is currently
            // sanctioned.
            if (k == Kind.LEVEE && !NationData.get(s).sanctioned(t.id))
                return fail(c, "Cette nation n'est pas sous sanctions.");
            r.target = t.id;
            r.text = motif;
        }
        // Text longer than 150 characters is cut to its first 150 characters.
        if (r.text.length() > 150) r.text = r.text.substring(0, 150);
        un.pending.add(r);
        un.setDirty();
        broadcast(s, Msg.info(Tr.f("Nouvelle résolution déposée à l'ONU :")).copy().append(" ")
                .append(title(NationData.get(s), r)));
        return 1;
    }

    /**
     * Records or replaces this nation's vote: +1 for, -1 against, 0 abstain. Only resolutions of
     * the open session can be voted on.
     */
    static int vote(CommandContext<CommandSourceStack> c, int v) throws CommandSyntaxException {
        Nation n = official(c);
        if (n == null) return 0;
        UnitedNations un = get(c.getSource().getServer());
        if (un.sessionEnd == 0) return fail(c, "Le vote n'est ouvert que pendant la réunion de l'ONU (/onu pour la date).");
        int num = IntegerArgumentType.getInteger(c, "numero");
        for (Resolution r : un.pending) {
            if (r.number != num) continue;
            // This is checked before put so the message can say whether an earlier vote was
            // replaced.
            boolean changed = r.votes.containsKey(n.id);
            r.votes.put(n.id, v);
            un.setDirty();
            String what = v > 0 ? "pour" : v < 0 ? "contre" : "abstention";
            c.getSource().sendSuccess(() -> Msg.ok(Tr.f(changed ? "Vote de %s changé : %s (résolution #%s)."
                    : "%s vote %s (résolution #%s).", n.shortName(), Tr.f(what), num)), false);
            return 1;
        }
        return fail(c, "Résolution introuvable.");
    }

    /**
     * Removes a pending resolution before the session. Only the filing nation can do this, or a
     * source with permission level 2.
     */
    static int withdraw(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Nation n = official(c);
        if (n == null) return 0;
        UnitedNations un = get(c.getSource().getServer());
        if (un.sessionEnd > 0) return fail(c, "Séance en cours : impossible de retirer une résolution.");
        int num = IntegerArgumentType.getInteger(c, "numero");
        // Both a wrong number and someone else's resolution lead to the same error message.
        boolean ok = un.pending.removeIf(r -> r.number == num
                && (r.author.equals(n.id) || c.getSource().hasPermission(2)));
        if (!ok) return fail(c, "Résolution introuvable (ou déposée par une autre nation).");
        un.setDirty();
        c.getSource().sendSuccess(() -> Msg.ok(Tr.f("Résolution #%s retirée.", num)), false);
        return 1;
    }

    /**
     * Lists up to the last 10 closed resolutions, oldest of them first. For example, with 25 in
     * history it shows entries 15 to 24.
     */
    static int historyCmd(CommandContext<CommandSourceStack> c) {
        UnitedNations un = get(c.getSource().getServer());
        NationData d = NationData.get(c.getSource().getServer());
        if (un.history.isEmpty()) return fail(c, "Aucune résolution votée pour l'instant.");
        for (int i = Math.max(0, un.history.size() - 10); i < un.history.size(); i++) {
            Resolution r = un.history.get(i);
            var line = title(d, r).append(Tr.c(" → " + Tr.f(r.result)).withStyle(ChatFormatting.GRAY));
            c.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    // ────────────────────────────── NBT ──────────────────────────────

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // Stores the agenda, the history, the number counter and both session timestamps, so an
        // open vote survives a restart and closes on the first check after it.
        tag.put("pending", list(pending));
        tag.put("history", list(history));
        tag.putInt("next", next);
        tag.putLong("sessionEnd", sessionEnd);
        tag.putLong("lastStart", lastSessionStart);
        return tag;
    }

    /**
     * Writes each resolution with short keys. The target key is left out for declarations, and
     * votes are stored as a compound keyed by the nation UUID string.
     */
    static ListTag list(List<Resolution> rs) {
        ListTag l = new ListTag();
        for (Resolution r : rs) {
            CompoundTag t = new CompoundTag();
            t.putInt("n", r.number);
            t.putString("k", r.kind.id);
            t.putUUID("a", r.author);
            if (r.target != null) t.putUUID("t", r.target);
            t.putString("x", r.text);
            t.putString("r", r.result);
            CompoundTag v = new CompoundTag();
            for (Map.Entry<UUID, Integer> en : r.votes.entrySet()) v.putInt(en.getKey().toString(), en.getValue());
            t.put("v", v);
            l.add(t);
        }
        return l;
    }

    /**
     * Appends the decoded resolutions to into. An entry whose kind is unknown, or that fails to
     * decode, is skipped without stopping the rest.
     */
    static void read(ListTag l, List<Resolution> into) {
        for (Tag x : l) {
            try {
                CompoundTag t = (CompoundTag) x;
                Resolution r = new Resolution();
                r.number = t.getInt("n");
                r.kind = Kind.of(t.getString("k"));
                // Skipping here, before the other fields are read, keeps a null kind out of the
                // lists.
                if (r.kind == null) continue;
                r.author = t.getUUID("a");
                if (t.hasUUID("t")) r.target = t.getUUID("t");
                r.text = t.getString("x");
                r.result = t.getString("r");
                CompoundTag v = t.getCompound("v");
                for (String k : v.getAllKeys()) r.votes.put(UUID.fromString(k), v.getInt(k));
                into.add(r);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The reverse of save. Missing keys read as 0 or empty, which means no open session and no
     * history.
     */
    static UnitedNations load(CompoundTag tag, HolderLookup.Provider reg) {
        UnitedNations un = new UnitedNations();
        read(tag.getList("pending", Tag.TAG_COMPOUND), un.pending);
        read(tag.getList("history", Tag.TAG_COMPOUND), un.history);
        // A missing or zero counter becomes 1, so numbering never restarts at 0.
        un.next = Math.max(1, tag.getInt("next"));
        un.sessionEnd = tag.getLong("sessionEnd");
        un.lastSessionStart = tag.getLong("lastStart");
        return un;
    }
}
