/*
 * Runs server-wide delivery drives in which nations hand over a chosen item or item category
 * toward a shared goal, stored in the overworld's saved data. Admin subcommands of /evenement
 * create and edit an event. Players donate through a subcommand or through a client action passed
 * to handle; donner takes the matching items, credits the player's nation, announces 25/50/75 %
 * milestones and calls terminer once the goal is met. A server tick listener also closes events
 * whose end time has passed. terminer ranks nations, grants the top ranks the configured
 * PP-per-hour bonus and keeps the podium in dernier. Clients with the mod receive a Payload
 * snapshot, while other players get chat text.
 */
package fr.beltavan.territoires.evenement;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Événements mondiaux : objectif de livraison commun aux nations, prime de
 *  PP pour les mieux classées. Persistant (SavedData). */
public final class Evenements extends SavedData {
    /**
     * Milliseconds in a day; start and end times are wall-clock milliseconds, so durations in days
     * are multiplied by this.
     */
    static final long DAY = 86_400_000L;
    /** Catégorie d'objet « n'importe quelle arme » (tag paxterritoires:armes_evenement). */
    public static final String CAT_ARMES = "armes";

    /** Catégorie d'objet : tag source + libellé d'affichage. */
    public record Categorie(String tag, String nom) {}

    /** Catégories proposées à la création (clé -> tag + libellé) ;
     *  l'ordre d'insertion est l'ordre des suggestions. */
    public static final Map<String, Categorie> CATEGORIES = new java.util.LinkedHashMap<>() {{
        // Keys double as command suggestions; this entry's tag string is the one ARMES is built
        // from, but compte tests ARMES directly for it.
        put(CAT_ARMES, new Categorie("paxterritoires:armes_evenement", "armes"));
        put("planches", new Categorie("minecraft:planks", "planches (tous bois)"));
        put("buches", new Categorie("minecraft:logs", "bûches (tous bois)"));
        put("pousses", new Categorie("minecraft:saplings", "pousses d'arbres"));
        put("laine", new Categorie("minecraft:wool", "laine (toutes couleurs)"));
        put("beton", new Categorie("paxterritoires:beton", "béton (toutes couleurs)"));
        put("verre", new Categorie("c:glass_blocks", "verre"));
        put("pierre", new Categorie("minecraft:stone_bricks", "briques de pierre"));
    }};

    /** Tag des armes acceptées par la catégorie « armes ». */
    public static final TagKey<Item> ARMES = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "armes_evenement"));

    /** Un événement : objectif, quantité livrée, dates et dons par nation. */
    public static final class Ev {
        /**
         * Assigned from prochain at creation; donner and the client use it to pick an event.
         */
        public int numero;
        public String titre = "";
        /** Texte de présentation, affiché dans le menu. */
        public String texte = "";
        /** Clé de {@link #CATEGORIES} ou identifiant d'un item précis. */
        public String item = "";
        /** Objectif commun, en nombre d'objets. */
        public long but;
        /** Total donné par toutes les nations. */
        public long livre;
        /**
         * Wall-clock milliseconds; the tick listener closes the event once the clock passes fin.
         */
        public long debut, fin;
        /** Paliers déjà annoncés (bits 25/50/75 %). */
        public int paliers;
        /**
         * Delivered quantity keyed by nation id; noms and couleurs store the short name and color
         * as of each nation's last donation, and rankings and the podium are rendered from these
         * stored values.
         */
        public final Map<UUID, Long> dons = new LinkedHashMap<>();
        public final Map<UUID, String> noms = new LinkedHashMap<>();
        public final Map<UUID, Integer> couleurs = new LinkedHashMap<>();
        /** Podium au terme (lignes pré-rendues). */
        public final List<String> podium = new ArrayList<>();

        /**
         * The weapons category is recognised by its key alone.
         */
        boolean armes() { return CAT_ARMES.equals(item); }
        Categorie categorie() { return CATEGORIES.get(item); }
        /** Tag de la catégorie, ou null pour un item précis. */
        TagKey<Item> tag() {
            var c = categorie();
            // Builds the tag from the category's string on each call; a plain item id yields null
            // here.
            return c == null ? null : TagKey.create(Registries.ITEM, ResourceLocation.parse(c.tag()));
        }
        /** Objet de référence pour l'icône et le nom : le pistolet TaCZ pour
         *  les armes s'il existe, sinon le premier du tag (barrière si vide),
         *  sinon l'item précis. */
        Item itemObj() {
            if (armes()) {
                // Prefers this specific item as the weapons icon when it is registered; otherwise
                // falls through to the tag lookup.
                var g = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("tacz:modern_kinetic_gun"));
                if (g.isPresent()) return g.get();
            }
            var t = tag();
            if (t != null) {
                var h = BuiltInRegistries.ITEM.getTag(t);
                // First entry of the tag as bound in the registry; an unbound or empty tag shows a
                // barrier.
                if (h.isPresent() && h.get().size() > 0) return h.get().get(0).value();
                return Items.BARRIER;
            }
            // Not a category, so item holds a full item id, as stored by the creation command.
            return BuiltInRegistries.ITEM.get(ResourceLocation.parse(item));
        }
        /** Libellé de la catégorie, ou nom de l'item précis. */
        String nomObjet() {
            var c = categorie();
            // Categories show their label through Tr.f; a precise item shows its display name.
            return c != null ? Tr.f(c.nom()) : new ItemStack(itemObj()).getHoverName().getString();
        }
        /** Fait-il partie de l'événement ? Armes : tout objet du tag. Autres
         *  catégories : objet du tag sans composants modifiés. Item précis :
         *  même item sans composants modifiés. */
        boolean compte(ItemStack st) {
            if (st.isEmpty()) return false;
            if (armes()) return st.is(ARMES);
            var t = tag();
            // An empty component patch means the stack carries nothing beyond its item defaults,
            // so renamed, enchanted or damaged stacks are refused; weapons above skip this test.
            if (t != null) return st.is(t) && st.getComponentsPatch().isEmpty();
            return st.is(itemObj()) && st.getComponentsPatch().isEmpty();
        }

        /**
         * Field names written here must match those read back in load.
         */
        CompoundTag save() {
            var t = new CompoundTag();
            t.putInt("n", numero); t.putString("titre", titre); t.putString("texte", texte);
            t.putString("item", item);
            t.putLong("but", but); t.putLong("livre", livre);
            t.putLong("debut", debut); t.putLong("fin", fin);
            t.putInt("paliers", paliers);
            var l = new ListTag();
            dons.forEach((k, v) -> {
                var c = new CompoundTag();
                c.putUUID("id", k); c.putLong("q", v);
                // Missing names or colors fall back to "?" and grey so every donor entry is
                // written whole.
                c.putString("nom", noms.getOrDefault(k, "?"));
                c.putInt("col", couleurs.getOrDefault(k, 0x888888));
                l.add(c);
            });
            t.put("dons", l);
            var p = new ListTag();
            for (String s : podium) {
                var c = new CompoundTag();
                c.putString("l", s);
                p.add(c);
            }
            t.put("podium", p);
            return t;
        }

        /**
         * Rebuilds an event from the tag written by save; absent keys read as zero or empty.
         */
        static Ev load(CompoundTag t) {
            var e = new Ev();
            e.numero = t.getInt("n");
            e.titre = t.getString("titre");
            e.texte = t.getString("texte");
            e.item = t.getString("item");
            e.but = t.getLong("but"); e.livre = t.getLong("livre");
            e.debut = t.getLong("debut"); e.fin = t.getLong("fin");
            e.paliers = t.getInt("paliers");
            // 10 is the NBT type id of compound tags, so only compound entries are read; an absent
            // list gives an empty loop.
            for (Tag x : t.getList("dons", 10)) {
                var c = (CompoundTag) x;
                var id = c.getUUID("id");
                e.dons.put(id, c.getLong("q"));
                e.noms.put(id, c.getString("nom"));
                e.couleurs.put(id, c.getInt("col"));
            }
            for (Tag x : t.getList("podium", 10)) e.podium.add(((CompoundTag) x).getString("l"));
            return e;
        }

        /** Classement trié par quantité décroissante. */
        public List<Map.Entry<UUID, Long>> classement() {
            // Copies the entries so sorting leaves dons untouched; List.sort is stable, so tied
            // nations keep the order in which they first donated. Example: dons {A=40, B=70, C=40}
            // ranks B, A, C.
            var l = new ArrayList<>(dons.entrySet());
            l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            return l;
        }
    }

    /** Événements en cours. */
    public final List<Ev> courants = new ArrayList<>();
    /** Le dernier événement clos (son podium reste affiché). */
    public Ev dernier;
    /** Prochain numéro d'événement : jamais réutilisé. */
    int prochain = 1;
    /**
     * Counter for the tick listener in register; static, so it is kept outside the saved data and
     * starts at zero on each JVM start.
     */
    private static int tick;

    /**
     * Loads or creates the single instance stored in the overworld data storage under this name;
     * every static method goes through it, so they all share the same lists.
     */
    public static Evenements get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(Evenements::new, Evenements::load), "paxterritoires_evenements");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        var l = new ListTag();
        for (Ev e : courants) l.add(e.save());
        tag.put("courants", l);
        if (dernier != null) tag.put("dernier", dernier.save());
        tag.putInt("prochain", prochain);
        return tag;
    }

    /**
     * Loader passed to the factory in get.
     */
    static Evenements load(CompoundTag tag, HolderLookup.Provider reg) {
        var d = new Evenements();
        for (Tag x : tag.getList("courants", 10)) d.courants.add(Ev.load((CompoundTag) x));
        // Ancien format (un seul événement en cours, clé « courant ») :
        if (tag.contains("courant")) d.courants.add(Ev.load(tag.getCompound("courant")));
        if (tag.contains("dernier")) d.dernier = Ev.load(tag.getCompound("dernier"));
        // A missing or zero counter becomes 1, so numbers start at 1.
        d.prochain = Math.max(1, tag.getInt("prochain"));
        // Numérote les anciens événements sans numéro.
        for (Ev e : d.courants) {
            // Events without a number take the next one, and prochain is pushed past every number
            // seen. Example: prochain 1, events numbered 0 and 5: the first gets 1 (prochain 2),
            // then prochain becomes 6.
            if (e.numero <= 0) e.numero = d.prochain++;
            d.prochain = Math.max(d.prochain, e.numero + 1);
        }
        return d;
    }

    /** L'événement en cours portant ce numéro, ou null. */
    public Ev parNumero(int n) {
        // Linear search returning the first match.
        for (Ev e : courants) if (e.numero == n) return e;
        return null;
    }

    /** Primes configurées (PP/heure par rang). */
    public static List<Double> primes() {
        List<Double> out = new ArrayList<>();
        // Uses the configured list once the config spec is loaded, otherwise its default, so calls
        // made before loading still get values.
        for (String s : Config.SPEC.isLoaded() ? Config.EVENT_PP.get() : Config.EVENT_PP.getDefault()) {
            // Accepts a comma as decimal separator; unparseable entries are dropped, which moves
            // later prizes up a rank. Example: ["3", "2,5", "x"] gives [3.0, 2.5].
            try { out.add(Double.parseDouble(s.trim().replace(',', '.'))); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Clôt l'événement : podium annoncé, primes accordées (ou annulées). */
    public static void terminer(MinecraftServer s, Ev e, boolean primer, long now) {
        Evenements d = get(s);
        // An event that is unknown or already removed from courants is ignored, so closing twice
        // has no effect.
        if (e == null || !d.courants.contains(e)) return;
        NationData data = NationData.get(s);
        List<Double> pr = primes();
        int jours = Config.get(Config.EVENT_PP_DAYS);
        // Ranking taken before anything changes; only the first min(ranking size, prize count)
        // nations get a podium line.
        List<Map.Entry<UUID, Long>> cl = e.classement();
        broadcast(s, Tr.c("══ ").withStyle(ChatFormatting.GOLD)
                .append(Tr.c(Tr.f("Événement terminé : %s", e.titre))).append(" ══"));
        broadcast(s, Msg.info(Tr.f("%s / %s donnés.", fmt(e.livre), fmt(e.but))));
        for (int i = 0; i < cl.size() && i < pr.size(); i++) {
            var id = cl.get(i).getKey();
            String ligne = Tr.f("%s. %s : %s", i + 1, e.noms.getOrDefault(id, "?"), fmt(cl.get(i).getValue()));
            if (primer) {
                // When byId finds no nation or the prize is not positive, the line is shown
                // without a prize.
                Nation n = data.byId(id);
                double b = pr.get(i);
                if (n != null && b > 0) {
                    n.updatePp(now);
                    // La prime la plus forte l'emporte tant que l'ancienne
                    // court ; la durée n'est pas cumulée.
                    if (now >= n.eventPpUntil || b >= n.eventPpBonus) n.eventPpBonus = b;
                    // Example with a 3-day duration: a nation holding 3 PP/h until two days from
                    // now that wins 2 PP/h keeps 3 PP/h, and its end moves to three days from now;
                    // had its old bonus expired, 2 PP/h would replace it.
                    n.eventPpUntil = Math.max(n.eventPpUntil, now + jours * DAY);
                    ligne += Tr.f(" — +%s PP/h pendant %s j", fmtD(b), jours);
                }
            }
            // Lines are stored on the event so the podium is still shown through dernier after
            // closing.
            e.podium.add(ligne);
            broadcast(s, Msg.ok(ligne));
        }
        if (!primer) broadcast(s, Msg.info("Événement annulé : pas de prime."));
        // Nation bonus fields were changed above, so NationData must be saved too.
        data.setDirty();
        // The closed event replaces any previous dernier; only one closed podium is kept.
        d.dernier = e;
        d.courants.remove(e);
        d.setDirty();
        // Clients with the mod get the updated list without the closed event.
        rafraichirTous(s);
    }

    /** Réémet le payload à tous les joueurs connectés portant le mod. */
    static void rafraichirTous(MinecraftServer s) {
        // Only players whose connection registered the payload channel receive the refresh.
        for (var sp : s.getPlayerList().getPlayers())
            if (sp.connection.hasChannel(Payload.TYPE)) envoyer(sp, false, "", false);
    }

    /** Prélève les objets du don (événement de ce numéro, sinon l'unique en
     *  cours) dans l'inventaire puis dans les boîtes portées (stack de 1),
     *  et les crédite à la nation du joueur. Retourne le message d'erreur,
     *  ou null en cas de succès. */
    public static String donner(ServerPlayer sp, int numero, long now) {
        MinecraftServer s = sp.getServer();
        Evenements d = get(s);
        Ev e = d.parNumero(numero);
        // Number 0 or an unknown number falls back to the running event when exactly one runs;
        // with several, the number must match.
        if (e == null && d.courants.size() == 1) e = d.courants.get(0);
        if (e == null) return d.courants.isEmpty()
                ? "Aucun événement en cours."
                : Tr.f("Pas d'événement n°%s en cours.", numero);
        NationData data = NationData.get(s);
        Nation n = data.ofPlayer(sp.getUUID());
        if (n == null) return "Il faut être membre d'une nation pour donner.";
        // Remaining room; a donation never takes more than this, so livre stops at but.
        long reste = Math.max(0, e.but - e.livre);
        if (reste <= 0) return "L'objectif est déjà atteint.";
        long pris = 0;
        Inventory inv = sp.getInventory();
        // Scanning stops once the remaining amount is taken.
        for (int i = 0; i < inv.getContainerSize() && pris < reste; i++) {
            ItemStack st = inv.getItem(i);
            if (e.compte(st)) {
                // Shrinks the live stack in the slot, so the items leave the inventory directly.
                // Example: reste 100, pris 80, stack of 64 gives k = 20, leaving 44.
                int k = (int) Math.min(st.getCount(), reste - pris);
                st.shrink(k); pris += k;
            } else if (st.has(DataComponents.CONTAINER) && st.getCount() == 1) {
                var c = st.get(DataComponents.CONTAINER);
                List<ItemStack> garde = new ArrayList<>();
                boolean change = false;
                for (ItemStack x : c.nonEmptyItems()) {
                    // Works on copies because the container component is rebuilt from garde rather
                    // than edited in place.
                    ItemStack y = x.copy();
                    if (pris < reste && e.compte(y)) {
                        int k = (int) Math.min(y.getCount(), reste - pris);
                        y.shrink(k); pris += k; change = true;
                    }
                    // Emptied stacks are dropped; the others keep their order.
                    if (!y.isEmpty()) garde.add(y);
                }
                // The box is rewritten only when something was taken from it.
                if (change) st.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(garde));
            }
        }
        if (pris == 0) return Tr.f("Vous ne portez pas de %s (ni dans vos boîtes).", e.nomObjet());
        e.livre += pris;
        // Credit goes to the nation, not the player; name and color are refreshed on each
        // donation.
        e.dons.merge(n.id, pris, Long::sum);
        e.noms.put(n.id, n.shortName());
        e.couleurs.put(n.id, n.color());
        d.setDirty();
        // Milestones are checked before the goal; paliers skips them once livre reaches but.
        paliers(s, e);
        if (e.livre >= e.but) {
            broadcast(s, Msg.ok(Tr.f("Objectif atteint pour « %s » !", e.titre)));
            // Closes with prizes at once; the caller still gets null, meaning success.
            terminer(s, e, true, now);
        }
        return null;
    }

    /** Annonce les paliers franchis (25/50/75 %) avec les trois nations en tête. */
    static void paliers(MinecraftServer s, Ev e) {
        // With a zero goal every percentage test would pass, so such events announce nothing.
        if (e.but <= 0) return;
        int[] pct = {25, 50, 75};
        for (int i = 0; i < pct.length; i++) {
            int bit = 1 << i;
            // Integer cross-multiplication instead of division; skips a milestone already
            // announced, not yet reached, or made moot by a met goal. Example: but 1000, livre
            // 520: 52000 ≥ 25000 and ≥ 50000 but < 75000, so bits 0 and 1 are set if still clear.
            if ((e.paliers & bit) != 0 || e.livre * 100 < pct[i] * e.but || e.livre >= e.but) continue;
            // Set before broadcasting, so one donation crossing several thresholds announces each
            // once and later calls skip them.
            e.paliers |= bit;
            var cl = e.classement();
            StringBuilder tete = new StringBuilder();
            // Names of up to three leading nations.
            for (int k = 0; k < cl.size() && k < 3; k++) {
                if (k > 0) tete.append(", ");
                tete.append(e.noms.getOrDefault(cl.get(k).getKey(), "?"));
            }
            broadcast(s, Msg.info(Tr.f("« %s » : %s %% de l'objectif atteints (%s / %s). En tête : %s.",
                    e.titre, pct[i], fmt(e.livre), fmt(e.but), tete.toString())).copy()
                    .append(Tr.c(" [Voir]").withStyle(st -> st.withColor(ChatFormatting.GREEN)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/evenement")))));
        }
    }

    /** Quantité comptée en inventaire et dans les boîtes portées (aperçu du don). */
    static long enInventaire(ServerPlayer sp, Ev e) {
        if (e == null) return 0;
        long c = 0;
        Inventory inv = sp.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            // Same matching rules as donner but without the remaining-goal cap, so the preview can
            // exceed what a donation would take.
            if (e.compte(st)) c += st.getCount();
            else if (st.has(DataComponents.CONTAINER) && st.getCount() == 1) {
                for (ItemStack x : st.get(DataComponents.CONTAINER).nonEmptyItems()) if (e.compte(x)) c += x.getCount();
            }
        }
        return c;
    }

    /** Une ligne du classement : une nation, sa couleur et sa quantité donnée. */
    public record Entry(String name, int color, long amount) {}

    /** Un événement tel que vu par un joueur : classement des nations, la
     *  contribution et le rang de sa nation, et ce qu'il porte de l'objet. */
    public record Vue(int numero, String titre, String texte, String item, String nomObjet,
                      long but, long livre, long fin, List<Entry> classement,
                      long mien, int monRang, long enInventaire) {}

    /** Instantané affichable : ouverture de menu ou rafraîchissement.
     *  @param open ouvrir écran
     *  @param vues événements en cours, chacun vu par le joueur
     *  @param serverNow horloge serveur (décompte)
     *  @param primes primes par rang (PP/heure)
     *  @param primeJours durée de la prime, en jours
     *  @param dernier podium du dernier clos
     *  @param dernierTitre titre du dernier clos
     *  @param nation le joueur a une nation
     *  @param message retour d'action (vide : aucun)
     *  @param error le message est une erreur */
    public record Payload(boolean open, List<Vue> vues, long serverNow,
                          List<String> primes, int primeJours,
                          List<String> dernier, String dernierTitre,
                          boolean nation, String message, boolean error) implements CustomPacketPayload {
        /**
         * Channel id also checked with hasChannel to tell clients with the mod apart.
         */
        public static final Type<Payload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("paxterritoires", "evenement_vue"));
        /**
         * Writer and reader must list fields in the same order and types; adding a field means
         * changing both sides.
         */
        public static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of((b, p) -> {
            b.writeBoolean(p.open);
            b.writeCollection(p.vues, (x, v) -> {
                x.writeVarInt(v.numero);
                // texte is limited to 2048 characters on both sides; the other strings use the
                // default limit.
                x.writeUtf(v.titre); x.writeUtf(v.texte, 2048); x.writeUtf(v.item); x.writeUtf(v.nomObjet);
                x.writeLong(v.but); x.writeLong(v.livre); x.writeLong(v.fin);
                x.writeCollection(v.classement, (y, e) -> { y.writeUtf(e.name()); y.writeInt(e.color()); y.writeLong(e.amount()); });
                x.writeLong(v.mien); x.writeVarInt(v.monRang); x.writeLong(v.enInventaire);
            });
            b.writeLong(p.serverNow);
            b.writeCollection(p.primes, (w, s) -> w.writeUtf(s));
            b.writeVarInt(p.primeJours);
            b.writeCollection(p.dernier, (w, s) -> w.writeUtf(s));
            b.writeUtf(p.dernierTitre);
            b.writeBoolean(p.nation);
            b.writeUtf(p.message);
            b.writeBoolean(p.error);
        }, buf -> new Payload(buf.readBoolean(),
                buf.readList(x -> new Vue(x.readVarInt(), x.readUtf(), x.readUtf(2048), x.readUtf(), x.readUtf(),
                        x.readLong(), x.readLong(), x.readLong(),
                        x.readList(y -> new Entry(y.readUtf(), y.readInt(), y.readLong())),
                        x.readLong(), x.readVarInt(), x.readLong())),
                buf.readLong(),
                buf.readList(w -> w.readUtf()), buf.readVarInt(),
                buf.readList(w -> w.readUtf()), buf.readUtf(),
                buf.readBoolean(), buf.readUtf(), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sends the player the state of all running events; message is an action result shown to the
     * player, empty for none.
     */
    public static void envoyer(ServerPlayer sp, boolean open, String message, boolean error) {
        MinecraftServer s = sp.getServer();
        // Sent as serverNow so client countdowns follow the server clock.
        long now = System.currentTimeMillis();
        Evenements d = get(s);
        // Without the channel the player gets chat text: the summary only when opening, plus any
        // message.
        if (!sp.connection.hasChannel(Payload.TYPE)) {
            // Client sans le mod : même contenu en chat, plus le retour d'action.
            if (open) resumeChat(sp, d);
            if (!message.isEmpty()) sp.sendSystemMessage(error ? Msg.error(message) : Msg.ok(message));
            return;
        }
        NationData data = NationData.get(s);
        Nation n = data.ofPlayer(sp.getUUID());
        List<Vue> vues = new ArrayList<>();
        for (Ev e : d.courants) {
            List<Entry> cl = new ArrayList<>();
            long mien = 0; int rang = 0;
            var l = e.classement();
            // The full ranking is walked so the player's rank counts every donor, while only the
            // top 10 are sent; rang stays 0 when the player has no nation or the nation has not
            // given.
            for (int i = 0; i < l.size(); i++) {
                var en = l.get(i);
                if (i < 10) cl.add(new Entry(e.noms.getOrDefault(en.getKey(), "?"),
                        e.couleurs.getOrDefault(en.getKey(), 0x888888), en.getValue()));
                if (n != null && en.getKey().equals(n.id)) { mien = en.getValue(); rang = i + 1; }
            }
            // The icon item is sent as its registry id string.
            vues.add(new Vue(e.numero, e.titre, e.texte, BuiltInRegistries.ITEM.getKey(e.itemObj()).toString(), e.nomObjet(),
                    e.but, e.livre, e.fin, cl, mien, rang, enInventaire(sp, e)));
        }
        List<String> pr = new ArrayList<>();
        // Prizes are formatted on the server; the payload carries them as strings.
        for (double b : primes()) pr.add(fmtD(b));
        // With no closed event, an empty podium and title are sent.
        PacketDistributor.sendToPlayer(sp, new Payload(open, vues,
                now, pr, Config.get(Config.EVENT_PP_DAYS), d.dernier == null ? List.of() : d.dernier.podium,
                d.dernier == null ? "" : d.dernier.titre, n != null, message, error));
    }

    /** Version chat de l'ouverture de menu (client sans le mod) :
     *  résumé en texte + bouton de don cliquable. */
    static void resumeChat(ServerPlayer sp, Evenements d) {
        if (d.courants.isEmpty()) { sp.sendSystemMessage(Msg.info("Aucun événement mondial en cours.")); return; }
        for (Ev e : d.courants) {
            sp.sendSystemMessage(Tr.c("══ ").withStyle(ChatFormatting.GOLD)
                    .append(Tr.c(e.titre)).append(" ══"));
            if (!e.texte.isEmpty()) sp.sendSystemMessage(Tr.c(e.texte).withStyle(ChatFormatting.GRAY));
            sp.sendSystemMessage(Msg.info(Tr.f("%s / %s %s", fmt(e.livre), fmt(e.but), e.nomObjet())));
            var cl = e.classement();
            // Top 5 here, against 10 on the console and in the menu.
            for (int i = 0; i < cl.size() && i < 5; i++)
                sp.sendSystemMessage(Tr.c(Tr.f("%s. %s : %s", i + 1, e.noms.getOrDefault(cl.get(i).getKey(), "?"),
                        fmt(cl.get(i).getValue()))).withStyle(ChatFormatting.GRAY));
            int num = e.numero;
            // The button runs /evenement donner, which passes number 0, so donner resolves it only
            // when a single event runs.
            sp.sendSystemMessage(Tr.c("[Donner]").withStyle(st -> st.withColor(ChatFormatting.GREEN)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/evenement donner"))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            Tr.c("Donner tout ce que vous portez")))));
        }
    }

    /** Action envoyée par le client : don à un événement, ou réémission
     *  (avec ouverture pour « event_open »). */
    public static void handle(ServerPlayer sp, String action, String arg) {
        // Action strings come from the client; a missing or unreadable number becomes 0, which
        // falls back to the single running event.
        if ("event_give".equals(action)) {
            int n;
            try { n = Integer.parseInt(arg.trim()); } catch (NumberFormatException ex) { n = 0; }
            String err = donner(sp, n, System.currentTimeMillis());
            // The reply goes through envoyer, so the refreshed snapshot carries the thanks or the
            // error.
            envoyer(sp, false, err == null ? "Merci pour votre don !" : err, err != null);
        } else envoyer(sp, "event_open".equals(action), "", false);
    }

    public static void register(IEventBus bus) {
        bus.addListener((ServerTickEvent.Post e) -> {
            // Checks end times every 200 server ticks, ten seconds at the standard 20 ticks per
            // second.
            if (++tick % 200 != 0) return;
            Evenements d = get(e.getServer());
            long now = System.currentTimeMillis();
            // Iterates a copy because terminer removes the event from courants.
            for (Ev ev : new ArrayList<>(d.courants))
                if (now >= ev.fin) terminer(e.getServer(), ev, true, now);
        });
        bus.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
        // Synchro à la connexion seulement s'il y a un événement en cours.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Nothing is sent on login to players without the mod or when no event runs.
            if (e.getEntity() instanceof ServerPlayer sp
                    && !get(sp.getServer()).courants.isEmpty() && sp.connection.hasChannel(Payload.TYPE))
                envoyer(sp, false, "", false);
        });
    }

    /** L'événement visé par les commandes d'administration : le premier en
     *  cours (échec signalé s'il n'y en a aucun). */
    private static Ev parArg(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        // Administration commands target the first running event only.
        var l = get(ctx.getSource().getServer()).courants;
        if (l.isEmpty()) ctx.getSource().sendFailure(Tr.c("Aucun événement en cours."));
        return l.isEmpty() ? null : l.get(0);
    }

    static void commands(CommandDispatcher<CommandSourceStack> disp) {
        disp.register(Commands.literal("evenement")
                // Joueur : ouverture du menu ; console : résumé texte.
                .executes(ctx -> {
                    // getPlayer returns null for a non-player source such as the console.
                    ServerPlayer sp = ctx.getSource().getPlayer();
                    if (sp != null) envoyer(sp, true, "", false);
                    else resumeConsole(ctx.getSource());
                    return 1;
                })
                .then(Commands.literal("donner")
                        .executes(ctx -> {
                            // Fails the command for a non-player source.
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // Number 0: gives to the event only when a single one runs.
                            String err = donner(sp, 0, System.currentTimeMillis());
                            sp.sendSystemMessage(err == null ? Msg.ok("Merci pour votre don !") : Msg.error(err));
                            return 1;
                        }))
                .then(Commands.literal("creer").requires(src -> src.hasPermission(2))
                        .then(Commands.argument("objet", ResourceLocationArgument.id())
                                .suggests((c, b) -> {
                                    // Category keys are offered first, then every registered item
                                    // id.
                                    for (String k : CATEGORIES.keySet()) b.suggest(k);
                                    return SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), b);
                                })
                                .then(Commands.argument("quantite", LongArgumentType.longArg(1))
                                        .then(Commands.argument("jours", IntegerArgumentType.integer(1, 365))
                                                .then(Commands.argument("titre", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                    MinecraftServer s = ctx.getSource().getServer();
                                    ResourceLocation id = ResourceLocationArgument.getId(ctx, "objet");
                                    // The argument reads a bare key such as "armes" as
                                    // minecraft:armes, so categories are recognised under the
                                    // default namespace; anything else must be a registered item.
                                    String cat = id.getNamespace().equals("minecraft") && CATEGORIES.containsKey(id.getPath())
                                            ? id.getPath() : null;
                                    if (cat == null && !BuiltInRegistries.ITEM.containsKey(id)) {
                                        ctx.getSource().sendFailure(Tr.c(Tr.f("Objet inconnu : %s", id)));
                                        return 0;
                                    }
                                    Evenements d = get(s);
                                    // Creation is refused while any event runs.
                                    if (!d.courants.isEmpty()) {
                                        ctx.getSource().sendFailure(Tr.c(Tr.f("Un événement est déjà en cours (« %s ») : /evenement terminer ou /evenement annuler d'abord.",
                                                d.courants.get(0).titre)));
                                        return 0;
                                    }
                                    long now = System.currentTimeMillis();
                                    Ev e = new Ev();
                                    // Numbers come from prochain and are never reused, even across
                                    // loads.
                                    e.numero = d.prochain++;
                                    e.item = cat != null ? cat : id.toString();
                                    e.but = LongArgumentType.getLong(ctx, "quantite");
                                    e.paliers = 0;
                                    // Marque comme annoncés les paliers déjà franchis.
                                    for (int i = 0, pc = 25; i < 3; i++, pc += 25)
                                        if (e.livre * 100 >= pc * e.but) e.paliers |= 1 << i;
                                    e.debut = now;
                                    // Counts from creation; the int day count times the long DAY
                                    // gives a long.
                                    e.fin = now + IntegerArgumentType.getInteger(ctx, "jours") * DAY;
                                    e.titre = StringArgumentType.getString(ctx, "titre");
                                    d.courants.add(e);
                                    d.setDirty();
                                    // The announcement reads fin minus debut, so both must be set
                                    // first.
                                    annoncer(s, e);
                                    rafraichirTous(s);
                                    return 1;
                                }))))))
                .then(Commands.literal("texte").requires(src -> src.hasPermission(2))
                        .then(Commands.argument("texte", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    Ev e = parArg(ctx);
                                    if (e == null) return 0;
                                    e.texte = StringArgumentType.getString(ctx, "texte");
                                    get(ctx.getSource().getServer()).setDirty();
                                    rafraichirTous(ctx.getSource().getServer());
                                    ctx.getSource().sendSuccess(() -> Tr.c("Texte de l'événement mis à jour."), true);
                                    return 1;
                                })))
                .then(Commands.literal("objectif").requires(src -> src.hasPermission(2))
                        .then(Commands.argument("quantite", LongArgumentType.longArg(1))
                                .executes(ctx -> {
                                    Ev e = parArg(ctx);
                                    if (e == null) return 0;
                                    MinecraftServer s = ctx.getSource().getServer();
                                    // A lowered goal may already be met by what has been
                                    // delivered.
                                    e.but = LongArgumentType.getLong(ctx, "quantite");
                                    get(s).setDirty();
                                    broadcast(s, Msg.info(Tr.f("Événement « %s » : nouvel objectif de %s %s.",
                                            e.titre, fmt(e.but), e.nomObjet())));
                                    // Closes here with prizes; otherwise clients only get the new
                                    // goal.
                                    if (e.livre >= e.but) {
                                        broadcast(s, Msg.ok(Tr.f("Objectif atteint pour « %s » !", e.titre)));
                                        terminer(s, e, true, System.currentTimeMillis());
                                    } else rafraichirTous(s);
                                    return 1;
                                })))
                .then(Commands.literal("duree").requires(src -> src.hasPermission(2))
                        .then(Commands.argument("jours", IntegerArgumentType.integer(1, 365))
                                .executes(ctx -> {
                                    Ev e = parArg(ctx);
                                    if (e == null) return 0;
                                    // Recomputed from the start, not from now; a shortened
                                    // duration that is already past ends the event at the next
                                    // tick check.
                                    e.fin = e.debut + IntegerArgumentType.getInteger(ctx, "jours") * DAY;
                                    get(ctx.getSource().getServer()).setDirty();
                                    rafraichirTous(ctx.getSource().getServer());
                                    ctx.getSource().sendSuccess(() -> Tr.c("Durée de l'événement mise à jour."), true);
                                    return 1;
                                })))
                .then(Commands.literal("terminer").requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            Ev e = parArg(ctx);
                            if (e == null) return 0;
                            terminer(ctx.getSource().getServer(), e, true, System.currentTimeMillis());
                            return 1;
                        }))
                .then(Commands.literal("annuler").requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            Ev e = parArg(ctx);
                            if (e == null) return 0;
                            // false keeps the podium lines but grants no prize.
                            terminer(ctx.getSource().getServer(), e, false, System.currentTimeMillis());
                            return 1;
                        })));
    }

    /** /evenement depuis la console : résumé texte. */
    static void resumeConsole(CommandSourceStack src) {
        Evenements d = get(src.getServer());
        if (d.courants.isEmpty()) { src.sendSystemMessage(Msg.info("Aucun événement mondial en cours.")); return; }
        for (Ev e : d.courants) {
            src.sendSystemMessage(Tr.c(Tr.f("%s : %s / %s %s", e.titre, fmt(e.livre), fmt(e.but), e.nomObjet())));
            var cl = e.classement();
            // Top 10 ranks on the console.
            for (int i = 0; i < cl.size() && i < 10; i++)
                src.sendSystemMessage(Tr.c(Tr.f("%s. %s : %s", i + 1, e.noms.getOrDefault(cl.get(i).getKey(), "?"),
                        fmt(cl.get(i).getValue()))));
        }
    }

    /**
     * Broadcasts the new event to every player with a clickable button that opens the menu.
     */
    static void annoncer(MinecraftServer s, Ev e) {
        String nom = e.nomObjet();
        broadcast(s, Tr.c("══ ").withStyle(ChatFormatting.GOLD)
                .append(Tr.c(Tr.f("Événement mondial : %s", e.titre))).append(" ══"));
        // Days shown from fin minus debut, at least 1.
        broadcast(s, Msg.info(Tr.f("Objectif : %s %s en %s jours. Les 3 nations qui donnent le "
                + "plus gagnent des PP en plus.", fmt(e.but), nom, Math.max(1, (e.fin - e.debut) / DAY))));
        broadcast(s, Tr.c("[Ouvrir l'événement]").withStyle(st -> st
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/evenement"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Tr.c("Menu N › Événement")))));
    }

    /** Séparateur de milliers à la française, rendu en espace ordinaire. */
    static String fmt(long v) {
        // The French locale groups digits with a no-break or narrow no-break space depending on
        // locale data; both become plain spaces. Example: 1234567 gives "1 234 567".
        return String.format(java.util.Locale.FRANCE, "%,d", v)
                .replace('\u202f', ' ').replace('\u00A0', ' ');
    }

    /** « 100 » si entier, « 0.5 » sinon (primes configurées en décimales). */
    static String fmtD(double v) {
        // Whole values print without decimals, others with one. Examples: 2.0 gives "2", 0.5 gives
        // "0.5", 0.75 gives "0.8".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    static void broadcast(MinecraftServer s, net.minecraft.network.chat.Component c) {
        // false sends the message to chat rather than the action-bar overlay.
        s.getPlayerList().broadcastSystemMessage(c, false);
    }
}
