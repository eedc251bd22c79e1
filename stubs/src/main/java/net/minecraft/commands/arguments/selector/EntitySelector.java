// Stand-in for Minecraft (not served): a typed player name or selector (@s, @p, @a, @r), resolved against the source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class EntitySelector {

    private final String playerName;
    private final char kind;

    /** A player by name (kind 0), or a selector @s, @p, @a or @r. */
    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    /**
     * Selectors are never checked against the source's permission here, unlike Minecraft, which
     * refuses an @ selector from a source below permission level 2.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case 's' -> { if (source.getEntity() instanceof ServerPlayer p) out.add(p); }
            case 'p' -> all.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).ifPresent(out::add);
            case 'a' -> out.addAll(all);
            case 'r' -> { if (!all.isEmpty()) out.add(all.get(new Random().nextInt(all.size()))); }
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> l = findPlayers(source);
        if (l.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return l.get(0);
    }

    public boolean isSingle() { return kind != 'a'; }
}
