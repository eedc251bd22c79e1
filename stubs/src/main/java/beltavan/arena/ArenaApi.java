// Stand-in for the arena server (paxarena, another program, not in this project): its API on the server: whether a
// player is a tribute of the game (the launcher's arena word marks them, as the arena server does at a game's start).
package beltavan.arena;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public final class ArenaApi {
    private static final Set<UUID> TRIBUTES = new HashSet<>();

    private ArenaApi() {}

    public static boolean tribut(ServerPlayer player) { return TRIBUTES.contains(player.getUUID()); }

    /** The player enters the game as a tribute. */
    public static void join(ServerPlayer player) { TRIBUTES.add(player.getUUID()); }
}
