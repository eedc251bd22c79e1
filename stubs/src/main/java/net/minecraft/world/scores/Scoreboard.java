// Stand-in for Minecraft (not served): the scoreboard's teams (a player, by name, is in one team at most).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();



    /**
     * The team goes without the game's onTeamRemoved callback, so nothing is told of the removal.
     */
    public void removePlayerTeam(PlayerTeam t) {
        teamsByName.remove(t.getName());
        for (String p : t.getPlayers()) teamsByPlayer.remove(p);
    }


    public boolean removePlayerFromTeam(String player) {
        PlayerTeam t = getPlayersTeam(player);
        if (t == null) return false;
        removePlayerFromTeam(player, t);
        return true;
    }

    public void removePlayerFromTeam(String player, PlayerTeam t) {
        if (getPlayersTeam(player) != t) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + t.getName() + "'.");
        teamsByPlayer.remove(player);
        t.getPlayers().remove(player);
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
    public Collection<PlayerTeam> getPlayerTeams() { return teamsByName.values(); }
}
