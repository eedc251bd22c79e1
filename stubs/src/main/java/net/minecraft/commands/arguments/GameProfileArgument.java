// Stand-in for Minecraft (not served): the argument naming players by name or selector, online or known to the server.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {

    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.player.unknown", "That player does not exist"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    @Override public Result parse(StringReader r) throws CommandSyntaxException {
        if (r.canRead() && r.peek() == '@') {
            EntitySelector s = EntityArgument.read(r, false);
            return source -> {
                List<ServerPlayer> players = s.findPlayers(source);
                if (players.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
                List<GameProfile> out = new ArrayList<>();
                for (ServerPlayer p : players) out.add(p.getGameProfile());
                return out;
            };
        }
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        String typed = r.getString().substring(start, r.getCursor());
        return source -> {
            // Online players are looked up first; Minecraft asks only the profile cache.
            ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(typed);
            if (online != null) return List.of(online.getGameProfile());
            return List.of(source.getServer().getProfileCache().get(typed).orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        };
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder b) {
        return EntityArgument.suggestPlayers(ctx.getSource(), b);
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
