/*
 * Moves chat between three channels: a player's chosen channel sits in MODE, and onChat lets
 * global messages through the normal chat path but cancels any other and hands it to send. send
 * finds the online members of the sender's nation, and of its allied nations for ALLIES. It builds
 * one line for them, sends a grey copy to each spy who is not already a recipient, and logs the
 * message. /chat changes the channel or toggles spy mode, and /cn, /ca and /cg send one message
 * without changing it.
 */
package fr.beltavan.territoires.event;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.command.CommandAliases;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Canaux de chat : global (défaut), nation, alliés ; messages ponctuels /cg /cn /ca. */
public final class NationChat {
    private NationChat() {}

    /** Les trois canaux de discussion. */
    public enum Channel { GLOBAL, NATION, ALLIES }

    /**
     * Holds only players on a non-global channel; a missing entry means GLOBAL. The entry is
     * dropped on logout, so the channel does not survive reconnecting.
     */
    private static final Map<UUID, Channel> MODE = new HashMap<>();
    /**
     * Players who also receive nation and ally messages they are not addressed to; toggled by
     * /chat espion and cleared on logout.
     */
    private static final Set<UUID> SPIES = new HashSet<>();

    public static void register(IEventBus bus) {
        bus.addListener(NationChat::onChat);
        bus.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            MODE.remove(e.getEntity().getUUID());
            SPIES.remove(e.getEntity().getUUID());
        });
    }

    /** Canal courant du joueur (défaut : global). */
    public static Channel mode(UUID player) {
        return MODE.getOrDefault(player, Channel.GLOBAL);
    }

    // ——— Routage ———

    private static void onChat(ServerChatEvent e) {
        ServerPlayer sp = e.getPlayer();
        Channel ch = mode(sp.getUUID());
        // A global message is not cancelled, so the server's normal chat handles it; send's GLOBAL
        // branch is reached only through /cg.
        if (ch == Channel.GLOBAL) return;
        e.setCanceled(true);
        send(sp, ch, e.getRawText());
    }

    /** Destinataires d'un canal : membres en ligne de la nation (+ de ses alliés pour ALLIES). */
    static Set<ServerPlayer> recipients(MinecraftServer server, Nation n, Channel ch) {
        Set<ServerPlayer> out = new LinkedHashSet<>();
        NationData d = NationData.get(server);
        // LinkedHashSet keeps the sender's nation first and allies in d.all() order, and out being
        // a set means a player listed in two nations gets the line once.
        Set<Nation> nations = new LinkedHashSet<>();
        nations.add(n);
        if (ch == Channel.ALLIES) {
            for (Nation o : d.all()) {
                // The own nation is skipped by id, and alliance is read as relation(n, o), from
                // the sender's nation's side.
                if (!o.id.equals(n.id) && d.diplomacy().relation(n.id, o.id) == Diplomacy.Relation.ALLIANCE) {
                    nations.add(o);
                }
            }
        }
        for (Nation x : nations) {
            for (UUID id : x.members.keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    /** Envoie un message sur un canal ; alerte si pas de nation. */
    static void send(ServerPlayer sp, Channel ch, String text) {
        MinecraftServer server = sp.getServer();
        // An empty or all-whitespace message is dropped silently, on every channel.
        if (server == null || text.isBlank()) return;
        if (ch == Channel.GLOBAL) {
            // false sends it as a chat line, not the action-bar overlay; the text uses the vanilla
            // chat.type.text layout.
            server.getPlayerList().broadcastSystemMessage(
                Component.translatable("chat.type.text", sp.getDisplayName(), text), false);
            PaxTerritoires.LOGGER.info("[Chat global] {} : {}", sp.getGameProfile().getName(), text);
            return;
        }
        // Nation membership is checked at send time, so a player who left their nation while still
        // on NATION or ALLIES gets this error instead of a message.
        Nation n = NationData.get(server).ofPlayer(sp.getUUID());
        if (n == null) {
            sp.sendSystemMessage(Msg.error("Vous n'avez pas de nation : message non envoyé. "
                + "Revenez au chat global avec /chat global."));
            return;
        }
        Set<ServerPlayer> to = recipients(server, n, ch);
        // Ligne dessinée une fois, envoyée aux destinataires ET aux espions.
        MutableComponent prefix = ch == Channel.NATION
            ? Tr.c("[Nation] ").withStyle(ChatFormatting.GREEN)
            : Tr.c("[Alliés] ").withStyle(ChatFormatting.AQUA);
        // prefix is copied before appending, so the styled prefix is not itself changed.
        Component line = prefix.copy().append(sp.getDisplayName().copy())
            .append(Tr.c(" : ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal(text).withStyle(
                ch == Channel.NATION ? ChatFormatting.GREEN : ChatFormatting.AQUA));
        for (ServerPlayer p : to) p.sendSystemMessage(line);
        for (UUID spy : SPIES) {
            ServerPlayer p = server.getPlayerList().getPlayer(spy);
            // A spy who is already a recipient gets only the normal line, not a second spy copy.
            if (p != null && !to.contains(p)) {
                // The grey restyle is applied to a copy of line, so the line already sent to
                // recipients keeps its colours.
                p.sendSystemMessage(Tr.c(Tr.f("[Espion · %s] ", n.shortName()))
                    .withStyle(ChatFormatting.DARK_GRAY).append(line.copy().withStyle(ChatFormatting.GRAY)));
            }
        }
        // If every recipient belongs to the sender's nation, no member of an allied nation was
        // online, and the sender is told so.
        if (ch == Channel.ALLIES && to.stream().allMatch(p -> n.isMember(p.getUUID()))) {
            sp.sendSystemMessage(Tr.c("(Aucun allié en ligne : seule votre nation a reçu le message.)")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        PaxTerritoires.LOGGER.info("[Chat {} {}] {} : {}", ch == Channel.NATION ? "nation" : "alliés",
            n.shortName(), sp.getGameProfile().getName(), text);
    }

    // ——— Commandes ———

    private static void commands(CommandDispatcher<CommandSourceStack> d) {
        // /chat [global|nation|allies] — sans argument : affiche le canal.
        d.register(Commands.literal("chat")
            .executes(c -> show(c))
            .then(Commands.literal("global").executes(c -> set(c, Channel.GLOBAL)))
            .then(Commands.literal("nation").executes(c -> set(c, Channel.NATION)))
            .then(Commands.literal("allies").executes(c -> set(c, Channel.ALLIES)))
            .then(Commands.literal("allie").executes(c -> set(c, Channel.ALLIES)))
            .then(Commands.literal("espion").requires(s -> s.hasPermission(2))
                .executes(NationChat::spy)));

        // Messages ponctuels (GREEDY_STRING joint le reste de la ligne) — sans changer de canal.
        d.register(Commands.literal("cn").then(Commands.argument("message", StringArgumentType.greedyString())
            .executes(c -> once(c, Channel.NATION))));
        d.register(Commands.literal("ca").then(Commands.argument("message", StringArgumentType.greedyString())
            .executes(c -> once(c, Channel.ALLIES))));
        d.register(Commands.literal("cg").then(Commands.argument("message", StringArgumentType.greedyString())
            .executes(c -> once(c, Channel.GLOBAL))));

        // Alias configurables.
        CommandAliases.apply(d, "chat");
    }

    /**
     * Human-readable channel names shared by the /chat status and confirmation messages.
     */
    private static String label(Channel ch) {
        return switch (ch) {
            case GLOBAL -> "global (tout le serveur)";
            case NATION -> "nation (votre nation seulement)";
            case ALLIES -> "alliés (votre nation et ses alliés)";
        };
    }

    /**
     * Bare /chat reports the current channel from mode() and the available commands;
     * getPlayerOrException makes it fail for non-player sources such as the console.
     */
    private static int show(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        sp.sendSystemMessage(Msg.info(Tr.f(
            "Canal actuel : %s. Changer : /chat global | nation | allies. "
            + "Un seul message : /cg, /cn, /ca <message>.", label(mode(sp.getUUID())))));
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> c, Channel ch) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        // A nation is required only when choosing NATION or ALLIES; GLOBAL is always allowed.
        // Returning 0 reports the command as unsuccessful.
        if (ch != Channel.GLOBAL && NationData.get(sp.getServer()).ofPlayer(sp.getUUID()) == null) {
            sp.sendSystemMessage(Msg.error("Il faut une nation pour ce canal."));
            return 0;
        }
        // GLOBAL is stored by removing the entry, since mode() already defaults to it.
        if (ch == Channel.GLOBAL) MODE.remove(sp.getUUID());
        else MODE.put(sp.getUUID(), ch);
        sp.sendSystemMessage(Msg.ok(Tr.f("Vos messages vont désormais dans le canal %s.", label(ch))));
        return 1;
    }

    /**
     * The greedy argument takes the rest of the line, so "/cn hello all" sends "hello all"; MODE
     * is left unchanged.
     */
    private static int once(CommandContext<CommandSourceStack> c, Channel ch) throws CommandSyntaxException {
        send(c.getSource().getPlayerOrException(), ch, StringArgumentType.getString(c, "message"));
        return 1;
    }

    private static int spy(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        // Set.add returns false when the player is already a spy, so a second call removes them:
        // the same command toggles spying on and off.
        boolean on = SPIES.add(sp.getUUID());
        if (!on) SPIES.remove(sp.getUUID());
        sp.sendSystemMessage(Msg.info(on
            ? "Espion activé : vous lisez les canaux nation et alliés."
            : "Espion désactivé."));
        return 1;
    }
}
