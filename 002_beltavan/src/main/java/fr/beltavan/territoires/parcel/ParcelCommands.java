/*
 * Registers the "parcelle" and "plot" command trees, which either show the parcel under the player
 * or mark out a new one. The first "coin"/"corner" call stores the player's block X and Z in
 * CORNERS. The second call takes that entry out and passes both corners to ParcelService.handle as
 * a "parcel_create" action. The bare command looks up the parcel at the player's position. It
 * prints a chat summary, or sends the parcels payload focused on that parcel when the client has
 * the channel. Pending corners live only in memory, keyed by UUID, and are dropped by the cancel
 * subcommand or at logout.
 */
package fr.beltavan.territoires.parcel;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Parcels;
import fr.beltavan.territoires.network.ParcelsPayload;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Sur place ; à deux coins opposés, ça découpe une parcelle. */
public final class ParcelCommands {

    private ParcelCommands() {}

    /** Premier coin posé, en attente du second. En mémoire et par joueur. Retiré à la déconnexion. */
    private static final Map<UUID, int[]> CORNERS = new HashMap<>();

    static {
        // The static block runs when the class is first loaded, so this one listener keeps the map
        // from holding pending corners for players who have left.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) -> CORNERS.remove(e.getEntity().getUUID()));
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both roots share the same handlers; only the subcommand literals differ, so "/plot
        // corner" and "/parcelle coin" both reach corner.
        for (String root : new String[]{"parcelle", "plot"}) {
            dispatcher.register(Commands.literal(root)
                    .executes(ParcelCommands::open)
                    .then(Commands.literal(root.equals("plot") ? "corner" : "coin").executes(ParcelCommands::corner))
                    .then(Commands.literal(root.equals("plot") ? "cancel" : "annuler").executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        CORNERS.remove(p.getUUID());
                        p.sendSystemMessage(Msg.info("Premier coin oublié."));
                        return 1;
                    })));
        }
    }

    private static int open(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The lookup uses block X and Z only; height plays no part.
        Parcels.Parcel parcel = NationData.get(p.getServer()).parcels().at(p.getBlockX(), p.getBlockZ());
        if (parcel == null) {
            p.sendSystemMessage(Msg.info("Aucune parcelle ici. Chef ou ministre : « /parcelle coin » à deux coins opposés pour en créer une (ou clic droit sur la carte JourneyMap)."));
            return 0;
        }
        // Without the payload channel, the summary shows the owner's name if there is one, else
        // the price when for sale, else "à la nation".
        if (!p.connection.hasChannel(ParcelsPayload.TYPE)) {
            p.sendSystemMessage(Msg.info(Tr.f("Parcelle « %s » · %s", parcel.name,
                    parcel.owner == null ? (parcel.forSale ? Tr.f("à vendre : %s pax", parcel.price) : "à la nation") : parcel.ownerName)));
            return 1;
        }
        // Empty message and false error flag, so the client only opens this parcel.
        ParcelService.send(p, parcel.id.toString(), "", false);
        return 1;
    }

    private static int corner(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Rejected before CORNERS is touched, so a first corner already stored stays pending.
        if (p.level().dimension() != Level.OVERWORLD) {
            p.sendSystemMessage(Msg.error("Les parcelles se tracent dans le monde principal."));
            return 0;
        }
        // Remove, not get: the second call consumes the stored corner whatever ParcelService
        // decides, so a refused parcel needs two new corners. First at (10, 20) and second at (25,
        // 40) sends "10|20|25|40".
        int[] first = CORNERS.remove(p.getUUID());
        if (first == null) {
            CORNERS.put(p.getUUID(), new int[]{p.getBlockX(), p.getBlockZ()});
            p.sendSystemMessage(Msg.info(Tr.f("Premier coin : X %s · Z %s. Allez au coin opposé et refaites « /parcelle coin ».", p.getBlockX(), p.getBlockZ())));
            return 1;
        }
        ParcelService.handle(p, "parcel_create", first[0] + "|" + first[1] + "|" + p.getBlockX() + "|" + p.getBlockZ());
        return 1;
    }
}
