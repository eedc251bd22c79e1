package fr.beltavan.territoires.identity;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import fr.beltavan.territoires.client.NomsRpClient;
import fr.beltavan.territoires.event.NationTags;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affichage des noms de carte d'identité (Prénom Nom) à la place des pseudos Minecraft :
 * nom au-dessus de la tête, liste Tab, et envoi de la table uuid → nom RP aux clients
 * qui ont le canal {@code noms_rp}. Les commandes prennent toujours le pseudo Minecraft.
 */
public final class NomsRp {

    private NomsRp() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxIdentite");

    // Valeurs par défaut, relues depuis paxidentite.toml au démarrage du serveur.
    static boolean actif = true;
    static boolean pseudoDansTab = false;

    /** Dernière table envoyée (uuid → nom RP). */
    private static Map<UUID, String> dernier = new HashMap<>();

    static void charger() {
        Path p = FMLPaths.CONFIGDIR.get().resolve("paxidentite.toml");
        // The sync file is loaded, any missing key is added with its default, and the file is
        // saved back, so the first start writes a commented paxidentite.toml.
        try (CommentedFileConfig c = CommentedFileConfig.builder(p).sync().preserveInsertionOrder().build()) {
            c.load();
            if (!c.contains("nomRpPartout")) c.set("nomRpPartout", true);
            c.setComment("nomRpPartout", " Le nom de la carte d'identité (Prénom Nom) remplace le pseudo Minecraft : chat, messages de mort et de connexion, liste Tab, nom au-dessus de la tête.\n Les commandes (/msg, /tp, /nation inviter…) prennent toujours le pseudo Minecraft.");
            if (!c.contains("pseudoDansTab")) c.set("pseudoDansTab", false);
            c.setComment("pseudoDansTab", " Ajoute le pseudo Minecraft en gris après le nom RP dans la liste Tab (pratique pour la modération).");
            c.save();
            // A key holding a non-boolean value throws ClassCastException here. The catch below
            // handles it and keeps the values already held, which are the defaults on first start.
            actif = c.get("nomRpPartout");
            pseudoDansTab = c.get("pseudoDansTab");
        } catch (RuntimeException ex) {
            LOG.warn("paxidentite.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /** Le nom RP d'un joueur, ou null (module désactivé, pas de serveur ou pas de carte). */
    public static String nomRp(ServerPlayer sp) {
        // A player with no server, or the module switched off, gets null, which every caller
        // treats as "keep the Minecraft name".
        if (actif && sp.getServer() != null) {
            Identity.Card carte = Identity.get(sp.getServer()).of(sp.getUUID());
            return carte == null ? null : carte.fullName();
        }
        return null;
    }

    // --- Réseau -------------------------------------------------------------------

    public record Noms(Map<UUID, String> noms) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Noms> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("paxterritoires", "noms_rp"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Noms> CODEC = StreamCodec.of(
                (b, n) -> { b.writeVarInt(n.noms.size());
                    n.noms.forEach((u, s) -> { b.writeUUID(u); b.writeUtf(s, 80); }); },
                b -> { Map<UUID, String> m = new HashMap<>();
                    // The reader reads at most 4096 entries, however large the count it receives.
                    for (int i = Math.min(4096, b.readVarInt()); i > 0; i--) m.put(b.readUUID(), b.readUtf(80));
                    return new Noms(m); });
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "paxterritoires", bus = EventBusSubscriber.Bus.MOD)
    public static final class Reseau {
        @SubscribeEvent
        static void onPayloads(RegisterPayloadHandlersEvent e) {
            // optional() lets clients without this mod still connect. diffuser therefore checks
            // hasChannel before sending.
            e.registrar("39").optional()
                    .playToClient(Noms.TYPE, Noms.CODEC, (n, ctx) -> NomsRpClient.recevoir(n));
        }
    }

    /** Noms RP des joueurs en ligne (uuid → nom RP). */
    static Map<UUID, String> enLigne(MinecraftServer server) {
        Map<UUID, String> m = new HashMap<>();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            String n = nomRp(sp);
            if (n != null) m.put(sp.getUUID(), n);
        }
        return m;
    }

    /** Diffuse la table aux joueurs capables de la recevoir (mod client présent). */
    static void diffuser(MinecraftServer server, Map<UUID, String> m) {
        Noms payload = new Noms(m);
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.connection.hasChannel(Noms.TYPE)) PacketDistributor.sendToPlayer(sp, payload);
        }
    }

    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Evenements {
        private static int ticks;

        @SubscribeEvent
        static void onStart(ServerStartingEvent e) {
            charger();
            // The table is reset so the first tick after a restart always sees a change and sends
            // the table.
            dernier = new HashMap<>();
        }

        /**
         * HIGH priority: handlers at lower priority run later and can still replace this display
         * name.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        static void onName(PlayerEvent.NameFormat e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                String n = nomRp(sp);
                if (n != null) e.setDisplayname(Component.literal(n));
            }
        }

        /**
         * LOWEST priority runs after every other handler, so this tab name overwrites whatever
         * they set.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        static void onTab(PlayerEvent.TabListNameFormat e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                String n = nomRp(sp);
                if (n == null) return;
                // Le tag de nation, s'il y en a un, précède le nom RP.
                MutableComponent tag = NationTags.tag(sp);
                MutableComponent nom = Component.literal(n).withStyle(ChatFormatting.WHITE);
                MutableComponent out = tag == null ? nom : tag.append(nom);
                if (pseudoDansTab) out.append(Component.literal(" (" + sp.getGameProfile().getName() + ")")
                        .withStyle(ChatFormatting.DARK_GRAY));
                e.setDisplayName(out);
            }
        }

        /** Toutes les 40 ticks, on recalcule la table et on la renvoie à tout le monde
         *  dès qu'elle a changé. */
        @SubscribeEvent
        static void onTick(ServerTickEvent.Post e) {
            // ticks only advances while the module is on. At 20 ticks per second, 40 ticks is one
            // check every 2 seconds.
            if (!actif || ++ticks % 40 != 0) return;
            Map<UUID, String> m = enLigne(e.getServer());
            if (m.equals(dernier)) return;
            // Seuls les joueurs dont le nom RP a changé sont rafraîchis (tête et liste Tab).
            for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) {
                // Players without a card are null in both tables, so they are never refreshed.
                if (!Objects.equals(m.get(sp.getUUID()), dernier.get(sp.getUUID()))) {
                    sp.refreshDisplayName();
                    sp.refreshTabListName();
                }
            }
            // dernier is updated before sending, so an unchanged table on the next check sends
            // nothing.
            dernier = m;
            diffuser(e.getServer(), m);
        }

        /** Envoi immédiat de la table à la connexion d'un joueur, sans attendre le tick. */
        @SubscribeEvent
        static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp && actif) {
                // On login the whole table is rebuilt and sent to every player with the channel,
                // not only the new one. The next tick then finds no change.
                dernier = enLigne(sp.getServer());
                diffuser(sp.getServer(), dernier);
            }
        }
    }
}
