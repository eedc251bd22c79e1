package fr.beltavan.territoires.anticheat;

import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.util.Tr;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Côté serveur : relit la liste des mods de chaque client et déconnecte celui qui charge un
 *  mod interdit ({@link AntiCheatConfig#MODS_INTERDITS}). */
public final class AntiCheatServer {
    private AntiCheatServer() {}

    /** Joueurs dont le rapport de cette connexion est arrivé : seul le premier compte. */
    private static final Set<UUID> RECUS = new HashSet<>();

    public static void register(IEventBus bus) {
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> RECUS.remove(e.getEntity().getUUID()));
    }

    public static void onReport(ModReportPayload p, IPayloadContext ctx) {
        // The check runs as queued work on the main thread rather than on the network thread.
        ctx.enqueueWork(() -> {
            // add returns false for a repeated report in the same connection, so only the first
            // report is checked. Non-server players are ignored.
            if (!(ctx.player() instanceof ServerPlayer sp) || !RECUS.add(sp.getUUID())) return;
            // Same fallback as AntiCheatConfig.get, applied here to the list value.
            List<? extends String> interdits = AntiCheatConfig.SPEC.isLoaded()
                    ? AntiCheatConfig.MODS_INTERDITS.get() : AntiCheatConfig.MODS_INTERDITS.getDefault();
            for (String mod : p.mods()) {
                if (!interdits.contains(mod)) continue;
                PaxTerritoires.LOGGER.warn("Anti-triche : {} déconnecté (mod interdit {})",
                        sp.getGameProfile().getName(), mod);
                sp.connection.disconnect(Tr.c(Tr.f("Mod interdit sur ce serveur : %s.", mod)));
                // Stops at the first forbidden mod; one disconnection is enough.
                return;
            }
        });
    }
}
