/*
 * Connects the companies screen to the server through an optional payload channel and the
 * /entreprise command. The command opens the screen when the player's connection has the Vue
 * channel, and otherwise falls back to CompanyService.info text output. Incoming Action packets
 * run on the server thread. A "cmd" action replays a restricted entreprise or contrats-entreprises
 * command as the player, captures its output through Collecteur and returns it inside a fresh Vue,
 * while any other action just returns the Vue. vue assembles the player's company, its members and
 * contracts, a directory of all companies, all nations, and the contracts addressed to the
 * player's nation when they rank at least minister.
 */
package fr.beltavan.territoires.company;

import com.mojang.brigadier.CommandDispatcher;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.client.EntrepriseScreen;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Écran « Entreprises » — transport réseau et commande d'ouverture.
 */
public final class EntrepriseGui {

    private EntrepriseGui() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxEntreprise");

    @EventBusSubscriber(modid = "paxterritoires", bus = EventBusSubscriber.Bus.MOD)
    public static final class Reseau {
        @SubscribeEvent
        static void onPayloads(RegisterPayloadHandlersEvent e) {
            // "39" is the version string of this payload set, and optional() lets clients without
            // these payloads still connect, which is why every send first checks hasChannel.
            PayloadRegistrar r = e.registrar("39").optional();
            r.playToServer(EntreprisePayloads.Action.TYPE, EntreprisePayloads.Action.CODEC, EntrepriseGui::onAction);
            r.playToClient(EntreprisePayloads.Vue.TYPE, EntreprisePayloads.Vue.CODEC,
                    (p, ctx) -> EntrepriseScreen.recevoir(p));
        }
    }

    /** {@code /entreprise} seul ouvre l'écran si le client le gère ; sinon
     *  les informations sont affichées en texte. */
    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Commande {
        /**
         * At lowest priority, Brigadier merges this executes-only literal into any entreprise node
         * already registered, adding the bare-command behaviour without replacing its children.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        static void onCommands(RegisterCommandsEvent e) {
            CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
            d.register(Commands.literal("entreprise").executes(c -> {
                Entity entity = c.getSource().getEntity();
                if (entity instanceof ServerPlayer sp
                        && sp.connection.hasChannel(EntreprisePayloads.Vue.TYPE)) {
                    // Asks the client to open the screen with no message or error, and reports one
                    // success.
                    envoyer(sp, true, "", false);
                    return 1;
                }
                // Covers the console, other non-player sources and clients lacking the channel.
                return CompanyService.info(c, null);
            }));
        }
    }

    /**
     * Action reçue du client : « cmd » rejoue une commande entreprise ou
     * contrats-entreprises et renvoie sa sortie ; toute autre action renvoie la vue.
     */
    static void onAction(EntreprisePayloads.Action a, IPayloadContext ctx) {
        // Packets whose sender is not a server player are ignored.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // Payload handlers are not on the server thread, so the command run and data reads are
        // scheduled onto it.
        ctx.enqueueWork(() -> {
            try {
                if ("cmd".equals(a.action())) {
                    // Example: "/entreprise x" becomes "entreprise x" and passes; a bare
                    // "entreprise" fails the trailing-space test, and so does anything with a
                    // newline or over 300 characters, with no reply sent.
                    String cmd = a.arg().trim();
                    if (cmd.startsWith("/")) cmd = cmd.substring(1);
                    boolean permise = (cmd.startsWith("entreprise ") || cmd.startsWith("contrats-entreprises "))
                            && cmd.indexOf('\n') < 0 && cmd.length() <= 300;
                    if (!permise) return;
                    Collecteur col = new Collecteur();
                    // Keeps the player's identity and permissions but routes every message to the
                    // collector instead of chat.
                    CommandSourceStack src = sp.createCommandSourceStack().withSource(col);
                    sp.getServer().getCommands().performPrefixedCommand(src, cmd);
                    // Replies without opening the screen, carrying the captured text and the error
                    // flag.
                    envoyer(sp, false, col.texte(), col.erreur);
                } else {
                    // Only the "ouvrir" action asks the client to open the screen; any other
                    // action refreshes it in place.
                    envoyer(sp, "ouvrir".equals(a.action()), "", false);
                }
            } catch (RuntimeException ex) {
                // Exceptions are only logged, and the client gets no reply for that action.
                LOG.warn("\u00C9cran Entreprise : {}", ex.toString());
            }
        });
    }

    /** Collecteur de sortie de commande. */
    static final class Collecteur implements CommandSource {
        final StringBuilder sb = new StringBuilder();
        boolean erreur;
        @Override
        public void sendSystemMessage(Component c) {
            String s = c.getString();
            if (s.isBlank()) return;
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
            Integer col = c.getStyle().getColor() == null ? null : c.getStyle().getColor().getValue();
            // Masking keeps only the RGB bits, so the colour matches whatever its upper bits hold.
            if (col != null && (col & 0xFFFFFF) == 0xFF5555) erreur = true;
        }
        String texte() {
            // Output is cut to the first 400 characters, so a 450-character log loses its last 50.
            return sb.length() > 400 ? sb.substring(0, 400) : sb.toString();
        }
        @Override public boolean acceptsSuccess() { return true; }
        /**
         * The command source asks this before delivering a failure message, so setting erreur here
         * flags every failure, whatever its colour.
         */
        @Override public boolean acceptsFailure() { erreur = true; return true; }
        @Override public boolean shouldInformAdmins() { return false; }
    }

    static void envoyer(ServerPlayer sp, boolean ouvrir, String message, boolean erreur) {
        // Clients without the Vue channel receive nothing.
        if (!sp.connection.hasChannel(EntreprisePayloads.Vue.TYPE)) return;
        PacketDistributor.sendToPlayer(sp, vue(sp, ouvrir, message, erreur));
    }

    /**
     * Prefers the stored nation-data name and switches to the online profile name when the stored
     * one is empty or has a space; for an offline player the stored value is kept as is, possibly
     * empty.
     */
    static String nomCommande(MinecraftServer s, UUID u) {
        net.minecraft.server.level.ServerPlayer p = s.getPlayerList().getPlayer(u);
        String n = NationData.get(s).playerNames.getOrDefault(u, "");
        if (n.isEmpty() || n.indexOf(' ') >= 0) n = p != null ? p.getGameProfile().getName() : n;
        return n;
    }

    static EntreprisePayloads.Vue vue(ServerPlayer sp, boolean ouvrir, String message, boolean erreur) {
        MinecraftServer s = sp.getServer();
        Companies cs = Companies.get(s);
        NationData d = NationData.get(s);
        // Wall-clock milliseconds, the same base as contract ends; it is also sent in the Vue.
        long now = System.currentTimeMillis();
        UUID me = sp.getUUID();
        Companies.Company co = cs.ofPlayer(me);

        List<EntreprisePayloads.Membre> membres = new ArrayList<>();
        List<EntreprisePayloads.Contrat> contrats = new ArrayList<>();
        // These defaults describe a player without a company, with role -1 marking no role.
        String nom = "", catId = "", cat = "", avantage = "", siege = "";
        double tresor = 0;
        int role = -1;
        if (co != null) {
            nom = co.name;
            catId = co.category.id;
            cat = Tr.f(co.category.label);
            avantage = CompanyService.perk(co.category);
            tresor = co.treasury;
            // co was found through its members map, so get(me) is never null here.
            role = co.members.get(me).ordinal();
            if (co.siege != null) {
                siege = co.siege.getX() + ", " + co.siege.getY() + ", " + co.siege.getZ();
            }
            List<java.util.Map.Entry<UUID, Companies.Role>> ordre =
                    new ArrayList<>(co.members.entrySet());
            // Sorts PDG (2), then CADRE (1), then EMPLOYE (0); the sort is stable, so equal roles
            // keep insertion order.
            ordre.sort(Comparator.<java.util.Map.Entry<UUID, Companies.Role>>
                    comparingInt(entry -> -entry.getValue().ordinal()));
            for (java.util.Map.Entry<UUID, Companies.Role> e : ordre) {
                Nation n = d.ofPlayer(e.getKey());
                membres.add(new EntreprisePayloads.Membre(
                        nomCommande(s, e.getKey()),
                        CompanyService.name(s, e.getKey()),
                        e.getValue().ordinal(),
                        n == null ? "" : n.shortName(),
                        co.wages.getOrDefault(e.getKey(), 0.0),
                        s.getPlayerList().getPlayer(e.getKey()) != null,
                        e.getKey().equals(me)));
            }
            for (Companies.Contract k : co.contracts) {
                contrats.add(contrat(d, co, k, now));
            }
        }

        // Lists every company, flagging those that have invited the viewer.
        List<EntreprisePayloads.Fiche> annuaire = new ArrayList<>();
        for (Companies.Company c : cs.all()) {
            annuaire.add(new EntreprisePayloads.Fiche(c.name, Tr.f(c.category.label),
                    c.members.size(),
                    c.ceo() == null ? "?" : CompanyService.name(s, c.ceo()),
                    c.invites.contains(me)));
        }
        // false sorts before true, so companies that invited the viewer come first, then all are
        // sorted by name ignoring case.
        annuaire.sort(Comparator.comparing((EntreprisePayloads.Fiche fi) -> !fi.invite())
                .thenComparing(EntreprisePayloads.Fiche::nom, String.CASE_INSENSITIVE_ORDER));

        List<EntreprisePayloads.Pays> pays = new ArrayList<>();
        for (Nation n : d.all()) {
            pays.add(new EntreprisePayloads.Pays(n.countryId, n.officialName(),
                    n.flagKey(), n.color()));
        }
        pays.sort(Comparator.comparing(EntreprisePayloads.Pays::nom, String.CASE_INSENSITIVE_ORDER));

        // Contrats entrants : seulement si le joueur a du pouvoir chez nous.
        Nation mienne = d.ofPlayer(me);
        boolean gere = mienne != null && mienne.atLeast(me, Rank.MINISTRE);
        List<EntreprisePayloads.Contrat> cn = new ArrayList<>();
        if (gere) {
            for (Companies.Company c : cs.all()) {
                for (Companies.Contract k : c.contracts) {
                    // Keeps pending contracts and accepted ones still running; accepted contracts
                    // past their end are left out. mienne is non-null here because gere requires
                    // it.
                    if (k.nation.equals(mienne.id) && (!k.accepted || now < k.end)) {
                        cn.add(contrat(d, c, k, now));
                    }
                }
            }
        }

        return new EntreprisePayloads.Vue(ouvrir, message, erreur, now,
                nom, catId, cat, avantage, tresor, role, siege,
                Wallet.balance(d, me), Config.get(Config.COMPANY_COST),
                membres, contrats, annuaire, pays,
                gere, mienne == null ? "" : mienne.officialName(), cn);
    }

    static EntreprisePayloads.Contrat contrat(NationData d, Companies.Company co,
                                              Companies.Contract k, long now) {
        // Example: accepted with end 4000 at now 5000 gives statut 2; accepted with now 3000 gives
        // 1; not accepted gives 0 whatever the times.
        Nation n = d.byId(k.nation);
        int statut = !k.accepted ? 0 : now < k.end ? 1 : 2;
        // The reference is the first 8 characters of the UUID string and the price is rounded to a
        // whole number; an unknown nation shows "?", no flag and colour 0x888888.
        return new EntreprisePayloads.Contrat(
                k.id.toString().substring(0, 8),
                co.name, Tr.f(co.category.label),
                n == null ? "?" : n.officialName(),
                n == null ? "" : n.flagKey(),
                n == null ? 0x888888 : n.color(),
                Math.round(k.price), k.days, k.text, statut, k.end);
    }
}
