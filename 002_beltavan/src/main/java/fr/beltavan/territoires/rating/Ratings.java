/*
 * Stores admin ratings of nations as world saved data keyed by nation UUID, and exposes them
 * through admin commands, a public ranking command and a network payload. Every command that edits
 * the map calls setDirty and then broadcast, so the change is saved and each player with the
 * channel gets the full list again. Players also receive the list on login. Ratings of nations
 * that NationData no longer finds stay stored but are skipped when sending and ranking.
 */
package fr.beltavan.territoires.rating;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Notes des pays attribuées par les admins, sauvegardées avec le monde. */
public final class Ratings extends SavedData {
    /**
     * Index order is shared with LABELS and with each Rating's scores array, so both arrays must
     * keep the same order and length.
     */
    public static final String[] CRITERIA = {"rp", "activite", "diplomatie", "constructions"};
    public static final String[] LABELS = {"RP", "Activité", "Diplomatie", "Constructions"};

    /** Une note : 4 critères sur 5 (-1 = pas noté), commentaire, auteur, date. */
    public record Rating(int[] scores, String comment, String by, long at) {
        /**
         * Averages only the rated criteria, for example {4, -1, 2, -1} gives 6/2 = 3.0, and
         * returns -1 when nothing is rated.
         */
        public double average() {
            int n = 0, s = 0;
            for (int x : scores) if (x >= 0) { n++; s += x; }
            return n == 0 ? -1 : (double) s / n;
        }
    }

    /**
     * Package-visible and mutated directly by the commands, so every write must be followed by
     * setDirty or it is not persisted.
     */
    final Map<UUID, Rating> notes = new HashMap<>();

    /**
     * Creates the instance the first time or loads it from the overworld's data storage, so every
     * dimension shares one instance.
     */
    public static Ratings get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Ratings::new, Ratings::load), "paxterritoires_notes");
    }

    public Rating of(UUID nation) { return notes.get(nation); }

    /**
     * Writes one compound per nation under its UUID string, holding the scores, comment, author
     * and timestamp.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        for (Map.Entry<UUID, Rating> en : notes.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("s", en.getValue().scores());
            t.putString("c", en.getValue().comment());
            t.putString("by", en.getValue().by());
            t.putLong("at", en.getValue().at());
            all.put(en.getKey().toString(), t);
        }
        tag.put("notes", all);
        return tag;
    }

    /**
     * Rebuilds the map from the layout written by save. Any entry that throws, such as a key that
     * is not a valid UUID, is dropped and the others still load.
     */
    static Ratings load(CompoundTag tag, HolderLookup.Provider registries) {
        Ratings r = new Ratings();
        CompoundTag all = tag.getCompound("notes");
        for (String k : all.getAllKeys()) {
            try {
                CompoundTag t = all.getCompound(k);
                int[] s = t.getIntArray("s");
                // tolère un ancien enregistrement avec moins de critères
                if (s.length != CRITERIA.length) {
                    // Pads a short array with -1 rather than the 0 that copyOf adds, so a missing
                    // criterion reads as unrated, not as a score of zero. For example, 3 stored
                    // scores give {a, b, c, -1}; a longer array is simply truncated and the fill
                    // covers nothing.
                    int old = s.length;
                    s = java.util.Arrays.copyOf(s, CRITERIA.length);
                    java.util.Arrays.fill(s, Math.min(old, s.length), s.length, -1);
                }
                r.notes.put(UUID.fromString(k),
                        new Rating(s, t.getString("c"), t.getString("by"), t.getLong("at")));
            } catch (RuntimeException ignored) {}
        }
        return r;
    }

    // ---- réseau : liste des notes envoyée aux clients ----
    public record Entry(String nationId, String name, int color, int[] scores,
                        String comment, String by, long at) {}
    /**
     * Entries carry the nation's name and colour, so the client needs no nation data of its own to
     * display the ranking.
     */
    public record Payload(List<Entry> entries) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "paxterritoires", "notes_pays"));
        /**
         * The write order must match the read order field for field; the comment is capped at 512
         * characters on both sides.
         */
        public static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (b, p) -> b.writeCollection(p.entries, (x, e) -> {
                    x.writeUtf(e.nationId()); x.writeUtf(e.name()); x.writeInt(e.color());
                    x.writeVarIntArray(e.scores()); x.writeUtf(e.comment(), 512);
                    x.writeUtf(e.by()); x.writeLong(e.at());
                }),
                b -> new Payload(b.readList(x -> new Entry(x.readUtf(), x.readUtf(), x.readInt(),
                        x.readVarIntArray(), x.readUtf(512), x.readUtf(), x.readLong()))));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Joins each rating with its nation's current name and colour, and drops ratings whose nation
     * no longer exists.
     */
    static Payload payload(MinecraftServer server) {
        NationData d = NationData.get(server);
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<UUID, Rating> en : get(server).notes.entrySet()) {
            var n = d.byId(en.getKey());
            if (n == null) continue;
            Rating r = en.getValue();
            out.add(new Entry(n.id.toString(), n.officialName(), n.color(),
                    r.scores(), r.comment(), r.by(), r.at()));
        }
        return new Payload(out);
    }

    /**
     * Sends only to players whose connection registered the channel, so clients without the
     * payload type are left out.
     */
    static void broadcast(MinecraftServer server) {
        Payload p = payload(server);
        for (ServerPlayer sp : server.getPlayerList().getPlayers())
            if (sp.connection.hasChannel(Payload.TYPE)) PacketDistributor.sendToPlayer(sp, p);
    }

    public static void register(IEventBus bus) {
        // Gives each joining player the current list, since broadcasts only reach players already
        // online.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp
                    && sp.connection.hasChannel(Payload.TYPE))
                PacketDistributor.sendToPlayer(sp, payload(sp.getServer()));
        });
        // The admin and public commands are registered together each time commands are registered.
        bus.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
    }

    /** Étoiles d'une moyenne sur 5 : "★★★☆☆" */
    static String stars(double avg) {
        // -1 (nothing rated) shows a dash; otherwise the average is rounded to whole stars, so 3.5
        // becomes 4 full and 1 empty. Scores are 0 to 5, which keeps 5 - full non-negative.
        if (avg < 0) return "–";
        int full = (int) Math.round(avg);
        return "★".repeat(full) + "☆".repeat(5 - full);
    }

    // ---- commandes admins ----
    private static void commands(CommandDispatcher<CommandSourceStack> d) {
        // Suggests the countryId values that byCountry resolves, not the UUID keys used for
        // storage.
        SuggestionProvider<CommandSourceStack> nations = (ctx, b) -> SharedSuggestionProvider.suggest(
                NationData.get(ctx.getSource().getServer()).all().stream().map(n -> n.countryId), b);

        // /noter <nation> <critere> <0-5>   |   /noter <nation> commentaire <texte>   |   /noter <nation> effacer
        var crit = Commands.argument("nation", StringArgumentType.word()).suggests(nations);
        // Builds one literal per criterion; idx is copied into a final local so each lambda keeps
        // its own index.
        for (int i = 0; i < CRITERIA.length; i++) {
            final int idx = i;
            crit.then(Commands.literal(CRITERIA[i]).then(
                    Commands.argument("note", IntegerArgumentType.integer(0, 5)).executes(c -> {
                        var n = NationData.get(c.getSource().getServer())
                                .byCountry(StringArgumentType.getString(c, "nation"));
                        if (n == null) { c.getSource().sendFailure(Tr.c("Nation inconnue.")); return 0; }
                        Ratings r = get(c.getSource().getServer());
                        Rating old = r.of(n.id);
                        // The literal of four -1 values matches the four criteria. Cloning leaves
                        // the previous Rating's array untouched, and the existing comment is kept.
                        int[] s = old == null ? new int[]{-1, -1, -1, -1} : old.scores().clone();
                        s[idx] = IntegerArgumentType.getInteger(c, "note");
                        // Each edit replaces the author and timestamp with the latest admin.
                        r.notes.put(n.id, new Rating(s, old == null ? "" : old.comment(),
                                c.getSource().getTextName(), System.currentTimeMillis()));
                        // Passing true to sendSuccess also reports the change to other operators.
                        r.setDirty(); broadcast(c.getSource().getServer());
                        c.getSource().sendSuccess(() -> Tr.c(Tr.f("%s : %s %s/5.",
                                n.officialName(), Tr.f(LABELS[idx]), s[idx])), true);
                        return 1;
                    })));
        }
        crit.then(Commands.literal("commentaire").then(
                Commands.argument("texte", StringArgumentType.greedyString()).executes(c -> {
                    var n = NationData.get(c.getSource().getServer())
                            .byCountry(StringArgumentType.getString(c, "nation"));
                    if (n == null) { c.getSource().sendFailure(Tr.c("Nation inconnue.")); return 0; }
                    Ratings r = get(c.getSource().getServer());
                    Rating old = r.of(n.id);
                    String txt = StringArgumentType.getString(c, "texte");
                    // Cuts the text to 300 characters, which stays within the 512-character limit
                    // of the payload codec.
                    if (txt.length() > 300) txt = txt.substring(0, 300);
                    // Keeps the existing scores, or all unrated when none exist, and replaces only
                    // the comment, author and time.
                    r.notes.put(n.id, new Rating(old == null ? new int[]{-1, -1, -1, -1}
                            : old.scores(), txt, c.getSource().getTextName(),
                            System.currentTimeMillis()));
                    r.setDirty(); broadcast(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Tr.c(
                            Tr.f("Commentaire de %s enregistré.", n.officialName())), true);
                    return 1;
                })));
        crit.then(Commands.literal("effacer").executes(c -> {
            var n = NationData.get(c.getSource().getServer())
                    .byCountry(StringArgumentType.getString(c, "nation"));
            if (n == null) { c.getSource().sendFailure(Tr.c("Nation inconnue.")); return 0; }
            Ratings r = get(c.getSource().getServer());
            // Removes the whole rating, scores and comment together, rather than resetting
            // individual criteria.
            r.notes.remove(n.id); r.setDirty(); broadcast(c.getSource().getServer());
            c.getSource().sendSuccess(() -> Tr.c(Tr.f("Note de %s effacée.", n.officialName())), true);
            return 1;
        }));
        // Permission level 2 limits /noter to operators, while /notes has no requirement.
        d.register(Commands.literal("noter").requires(s -> s.hasPermission(2)).then(crit));

        // /notes → classement public, visible de tous en jeu
        d.register(Commands.literal("notes").executes(c -> {
            var nd = NationData.get(c.getSource().getServer());
            List<Map.Entry<UUID, Rating>> list = new ArrayList<>(
                    get(c.getSource().getServer()).notes.entrySet());
            // Drops ratings of nations that no longer exist, so the later byId call on each entry
            // cannot return null.
            list.removeIf(en -> nd.byId(en.getKey()) == null);
            // Sorts by descending average. A rating with no scored criterion averages -1 and lands
            // last.
            list.sort((a, b) -> Double.compare(b.getValue().average(), a.getValue().average()));
            if (list.isEmpty()) {
                c.getSource().sendSuccess(() -> Tr.c("Aucun pays n'est encore noté par les admins."), false);
                return 0;
            }
            // A gold header line is sent first, followed by one coloured line per nation and an
            // optional grey detail line under it.
            c.getSource().sendSuccess(() -> Tr.c("Notes des pays (admins) :")
                    .withStyle(net.minecraft.ChatFormatting.GOLD), false);
            int i = 1;
            for (Map.Entry<UUID, Rating> en : list) {
                var n = nd.byId(en.getKey());
                Rating r = en.getValue();
                StringBuilder det = new StringBuilder();
                // Lists only the rated criteria, each followed by a separator, and then the quoted
                // comment if there is one.
                for (int k = 0; k < CRITERIA.length; k++)
                    if (r.scores()[k] >= 0)
                        det.append(Tr.f(LABELS[k])).append(" ").append(r.scores()[k]).append(" · ");
                // Math.max shows an unrated average as 0.0 next to the dash instead of -1.0.
                String line = i++ + ". " + n.officialName() + "  " + stars(r.average())
                        + String.format(" %.1f", Math.max(0, r.average()));
                String extra = det + (r.comment().isEmpty() ? "" : "« " + r.comment() + " »");
                c.getSource().sendSuccess(
                        () -> Tr.c(line).withStyle(s -> s.withColor(n.color())), false);
                // The detail line is omitted only when no criterion is rated and the comment is
                // empty.
                if (!extra.isEmpty())
                    c.getSource().sendSuccess(() -> Tr.c("   " + extra)
                            .withStyle(net.minecraft.ChatFormatting.GRAY), false);
            }
            // The command result is the number of nations listed, and 0 when none is rated.
            final int total = list.size();
            return total;
        }));
    }
}
