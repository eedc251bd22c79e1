package fr.beltavan.territoires.client;

import fr.beltavan.territoires.identity.NomsRp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Affichage client des noms RP : le nom affiché d'un joueur connu est
 * remplacé par son nom RP. Données portées par {@link NomsRp.Noms}.
 */
@EventBusSubscriber(modid = "paxterritoires", value = Dist.CLIENT)
public final class NomsRpClient {
    private NomsRpClient() { }

    private static Map<UUID, String> noms = new HashMap<>();

    public static void recevoir(NomsRp.Noms n) {
        // The whole table is replaced by a copy; names absent from the new payload revert to
        // vanilla ones.
        noms = new HashMap<>(n.noms());
        // On re-formate les joueurs déjà chargés.
        Minecraft mc = Minecraft.getInstance();
        // Already loaded players keep a cached display name; refreshing recomputes it through
        // onName with the new table.
        if (mc.level != null) for (Player p : mc.level.players()) p.refreshDisplayName();
    }

    /** Remplace le nom affiché par le nom RP reçu, s'il y en a un. */
    @SubscribeEvent
    static void onName(PlayerEvent.NameFormat e) {
        if (e.getEntity() instanceof AbstractClientPlayer p) {
            String n = noms.get(p.getUUID());
            // Players without an RP name keep the vanilla name.
            if (n != null) e.setDisplayname(Component.literal(n));
        }
    }
}
