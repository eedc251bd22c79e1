/*
 * Runs identity cards in play. Listeners prompt players who have no card at login and every 2400
 * server ticks. Both the client form (Submit payload) and /identite creer go through create, which
 * checks the name with NameFilter, the age range and uniqueness, stores the card in Identity and
 * hands over the item. show, the bare command and the admin view all use send, which uses a Show
 * payload when the client has that channel and chat lines otherwise. looked finds a nearby player
 * in view who also receives the card. Nothing runs until register is called with the event bus.
 */
package fr.beltavan.territoires.identity;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.registry.IdCardItem;
import fr.beltavan.territoires.util.Tr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Service des cartes d'identité RP. Une carte par joueur (PI-000001…), demandée à la
 * connexion puis régulièrement tant qu'elle manque ; clic droit pour la consulter — et
 * pour la MONTRER à quelqu'un qu'on regarde.
 */
public final class IdentityService {
    private IdentityService() {}

    public static void register(IEventBus bus) {
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Prompt on login only while the config flag is on; ask itself does nothing for
            // players who already hold a card.
            if (e.getEntity() instanceof ServerPlayer sp && Config.get(Config.ID_CARDS))
                ask(sp, "");
        });
        bus.addListener((ServerTickEvent.Post e) -> {
            // ticks is incremented before the flag check, so the count keeps running while the
            // feature is off. 2400 ticks is two minutes at the standard 20 ticks per second.
            if (++ticks % 2400 != 0 || !Config.get(Config.ID_CARDS)) return;
            for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) ask(sp, "");
        });
        bus.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
    }
    private static int ticks;

    /** ouvre le formulaire si le joueur n'a pas encore de carte */
    static void ask(ServerPlayer sp, String error) {
        // Players who already have a card are never prompted; /identite reset deletes the card so
        // this check lets the prompt through again.
        if (Identity.get(sp.getServer()).of(sp.getUUID()) != null) return;
        // Clients with the channel get the form with the error inside it. Other clients get the
        // error in red, if any, then a clickable line that pre-fills the command.
        if (sp.connection.hasChannel(IdentityPayloads.Open.TYPE)) {
            PacketDistributor.sendToPlayer(sp, new IdentityPayloads.Open(error));
        } else {
            if (!error.isEmpty()) sp.sendSystemMessage(Tr.c(error).withStyle(ChatFormatting.RED));
            sp.sendSystemMessage(Tr.c("Créez votre carte d'identité RP : /identite creer <Prénom> <Nom> <âge>")
                    .withStyle(ChatFormatting.GOLD)
                    .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/identite creer "))));
        }
    }

    public static void onSubmit(IdentityPayloads.Submit p, IPayloadContext ctx) {
        // The work is queued rather than run in the handler so that it happens on the server's
        // main thread, where SavedData and inventories are handled.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                String err = create(sp, p.first(), p.last(), p.age());
                // The form reopens with the error. For the "already have a card" error, ask
                // returns at once, so no form is shown.
                if (err != null) ask(sp, err);             // erreur renvoyée dans le formulaire
            }
        });
    }

    /** crée la carte, donne l'objet ; message d'erreur sinon */
    static String create(ServerPlayer sp, String first, String last, int age) {
        Identity id = Identity.get(sp.getServer());
        // Checks run in this order: existing card, trimming (null becomes ""), name filter, age,
        // capitalization, uniqueness. For example "  jean-paul " is trimmed to "jean-paul" and
        // stored as "Jean-Paul".
        if (id.of(sp.getUUID()) != null)
            return "Vous avez déjà une carte d'identité. Un admin peut la refaire (/identite reset).";
        first = first == null ? "" : first.trim();
        last = last == null ? "" : last.trim();
        String bad = NameFilter.check(first, last);
        if (bad != null) return bad;
        // The command's argument already limits the age to 18–90, but the form sends a raw int, so
        // the range is enforced here for both paths.
        if (age < 18 || age > 90) return "Âge : de 18 à 90 ans.";
        first = NameFilter.capitalize(first);
        last = NameFilter.capitalize(last);
        if (id.nameTaken(first, last, sp.getUUID())) return "Ce nom est déjà porté par un autre joueur.";
        // The card is stored before the item is made, so the item always refers to a saved card.
        Identity.Card c = id.create(sp.getUUID(), first, last, age);
        give(sp, c);
        sp.sendSystemMessage(Tr.c(Tr.f("Bienvenue, %s ! Votre carte d'identité n° %s est dans votre inventaire (clic droit pour la montrer).",
                c.fullName(), c.number())).withStyle(ChatFormatting.GREEN));
        return null;
    }

    static void give(ServerPlayer sp, Identity.Card c) {
        ItemStack st = IdCardItem.create(c);
        // With a full inventory the card is dropped at the player's position instead of being
        // lost.
        if (!sp.getInventory().add(st)) sp.drop(st, false);
    }

    /** clic droit : montre SA carte ; si on regarde un joueur proche, il la voit aussi */
    public static void show(ServerPlayer holder, UUID owner) {
        // owner comes from the item. After an admin reset it finds no card, so the old item
        // reports itself invalid until the player creates a new card.
        Identity.Card c = Identity.get(holder.getServer()).of(owner);
        if (c == null) {
            holder.displayClientMessage(Tr.c("Cette carte n'est plus valable.").withStyle(ChatFormatting.RED), true);
            return;
        }
        ServerPlayer target = looked(holder);
        // The holder always sees the card. A looked-at player also gets it, with shownBy set to
        // the holder's account name, while the confirmation uses the target's RP name.
        send(holder, c, "");                               // vous voyez la vôtre
        if (target != null) {
            send(target, c, holder.getGameProfile().getName());
            holder.displayClientMessage(Tr.c(Tr.f("Vous montrez votre carte à %s.", name(target)))
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** le "vrai" nom RP d'un joueur (carte), sinon son pseudo — pour l'affichage partout */
    public static String name(ServerPlayer sp) {
        Identity.Card c = Identity.get(sp.getServer()).of(sp.getUUID());
        // Falls back to the account name for players without a card.
        return c == null ? sp.getGameProfile().getName() : c.fullName();
    }

    /** joueur proche que l'on regarde (cône de vue, ~5 blocs) */
    static ServerPlayer looked(ServerPlayer sp) {
        Vec3 eye = sp.getEyePosition();
        Vec3 look = sp.getLookAngle();
        ServerPlayer best = null;
        // Both vectors are unit length, so the dot product is the cosine of the angle between gaze
        // and target: 0.93 allows about 21.6 degrees. Only the most centred player within 5 blocks
        // in the same level, not a spectator, is returned.
        double bestDot = 0.93;
        for (ServerPlayer o : sp.serverLevel().players()) {
            if (o == sp || o.isSpectator() || o.distanceTo(sp) > 5) continue;
            Vec3 to = o.getEyePosition().subtract(eye).normalize();
            double dot = to.dot(look);
            if (dot > bestDot) { bestDot = dot; best = o; }
        }
        return best;
    }

    /** affiche la carte d'un joueur (overlay moderne si le mod client est là, sinon chat) */
    static void send(ServerPlayer to, Identity.Card c, String shownBy) {
        NationData d = NationData.get(to.getServer());
        Nation n = d.ofPlayer(c.player());
        // Stateless players get an empty nation and rank here, which become a grey 0x808080 colour
        // and an empty flag in the payload, or "apatride" in chat.
        String nation = n == null ? "" : n.officialName();
        String rank = n == null ? "" : n.rankOf(c.player()).label;
        if (to.connection.hasChannel(IdentityPayloads.Show.TYPE)) {
            PacketDistributor.sendToPlayer(to, new IdentityPayloads.Show(c.player().toString(),
                    c.first(), c.last(), c.age(), c.number(), c.issued(),
                    nation, n == null ? 0x808080 : n.color(), n == null ? "" : n.flagKey(),
                    rank, shownBy));
            return;
        }
        // The chat fallback formats the issue timestamp as day/month/year in the server's default
        // time zone.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(c.issued()));
        to.sendSystemMessage(Component.literal("═══ ").withStyle(ChatFormatting.GOLD)
                .append(Tr.c("CARTE D'IDENTITÉ")).append(" ═══"));
        // The surname is upper-cased only in this chat line; the stored card keeps its capitalized
        // form.
        to.sendSystemMessage(Tr.c(Tr.f("%s %s, %s ans", c.first(), c.last().toUpperCase(), c.age()))
                .withStyle(ChatFormatting.WHITE));
        to.sendSystemMessage(Tr.c(Tr.f("Nationalité : %s%s", nation.isEmpty() ? Tr.f("apatride") : nation,
                rank.isEmpty() ? "" : " (" + Tr.f(rank) + ")")).withStyle(ChatFormatting.GRAY));
        to.sendSystemMessage(Tr.c(Tr.f("N° %s, délivrée le %s", c.number(), date)).withStyle(ChatFormatting.DARK_GRAY));
    }

    private static void commands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("identite")
                .executes(c -> {                           // créer si besoin, sinon afficher la carte
                    ServerPlayer sp = c.getSource().getPlayerOrException();
                    Identity.Card card = Identity.get(sp.getServer()).of(sp.getUUID());
                    if (card == null) { ask(sp, ""); return 0; }
                    send(sp, card, "");
                    return 1;
                })
                .then(Commands.literal("creer")
                        .then(Commands.argument("prenom", StringArgumentType.word())
                                .then(Commands.argument("nom", StringArgumentType.word())
                                        .then(Commands.argument("age", IntegerArgumentType.integer(18, 90))
                                                .executes(c -> {
                                                    ServerPlayer sp = c.getSource().getPlayerOrException();
                                                    // Each name argument is a single word, so names with
                                                    // spaces can only be entered through the form.
                                                    // Errors come back as a command failure instead of
                                                    // reopening the form.
                                                    String err = create(sp, StringArgumentType.getString(c, "prenom"),
                                                            StringArgumentType.getString(c, "nom"),
                                                            IntegerArgumentType.getInteger(c, "age"));
                                                    if (err != null) { c.getSource().sendFailure(Tr.c(err)); return 0; }
                                                    return 1;
                                                })))))
                .then(Commands.literal("carte").executes(c -> {  // redonne l'objet si perdu
                    ServerPlayer sp = c.getSource().getPlayerOrException();
                    Identity.Card card = Identity.get(sp.getServer()).of(sp.getUUID());
                    if (card == null) { ask(sp, ""); return 0; }
                    // une seule : on retire d'abord toute carte déjà portée
                    net.minecraft.world.entity.player.Inventory inv = sp.getInventory();
                    // Every slot is scanned and only cards whose owner is this player are removed,
                    // so cards belonging to others stay in the inventory.
                    for (int i = 0; i < inv.getContainerSize(); i++)
                        if (inv.getItem(i).getItem() instanceof IdCardItem
                                && sp.getUUID().equals(IdCardItem.owner(inv.getItem(i))))
                            inv.setItem(i, ItemStack.EMPTY);
                    // A fresh item is built from the stored card, so the number and details are
                    // unchanged.
                    give(sp, card);
                    c.getSource().sendSuccess(() -> Tr.c("Nouvelle carte d'identité remise."), false);
                    return 1;
                }))
                .then(Commands.literal("voir").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("joueur", EntityArgument.player()).executes(c -> {
                            ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
                            Identity.Card card = Identity.get(target.getServer()).of(target.getUUID());
                            if (card == null) {
                                c.getSource().sendFailure(Tr.c("Ce joueur n'a pas encore de carte d'identité."));
                                return 0;
                            }
                            Entity me = c.getSource().getEntity();
                            // A player admin gets the full card display; a source that is not a
                            // player, such as the console, gets one text line.
                            if (me instanceof ServerPlayer admin) send(admin, card, "");
                            else c.getSource().sendSuccess(() -> Component.literal(
                                    card.fullName() + " (" + card.age() + ") " + card.number()), false);
                            return 1;
                        })))
                .then(Commands.literal("reset").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("joueur", EntityArgument.player()).executes(c -> {
                            ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
                            // Deletes the card, then prompts the target at once. The counter is
                            // not reused, so the next card gets a new number.
                            Identity.get(target.getServer()).remove(target.getUUID());
                            ask(target, "");
                            // The true flag also reports the reset to other operators.
                            c.getSource().sendSuccess(() -> Tr.c(Tr.f("Identité de %s effacée : il doit en créer une nouvelle.",
                                    target.getGameProfile().getName())), true);
                            return 1;
                        }))));
    }
}
