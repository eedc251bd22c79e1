// Stand-in for Minecraft (not served): the argument naming a player, by name or with a selector (@s, @p, @r).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class EntityArgument implements ArgumentType<EntitySelector> {

    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.notfound.player", "No player was found"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type"));

    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    /** A player's name, or @s, @p, @a or @r. */
    static EntitySelector read(StringReader r, boolean single) throws CommandSyntaxException {
        int start = r.getCursor();
        EntitySelector s;
        if (r.canRead() && r.peek() == '@') {
            r.skip();
            char k = r.canRead() ? r.read() : ' ';
            // Only @s, @p, @a and @r are accepted, with nothing in brackets after them;
            // Minecraft's selectors also take @e and bracketed filters.
            if ("spar".indexOf(k) < 0 || r.canRead() && r.peek() != ' ') {
                r.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(r);
            }
            s = new EntitySelector(null, k);
        } else {
            while (r.canRead() && r.peek() != ' ') r.skip();
            s = new EntitySelector(r.getString().substring(start, r.getCursor()), (char) 0);
        }
        if (single && !s.isSingle()) {
            r.setCursor(start);
            throw ERROR_NOT_SINGLE_PLAYER.createWithContext(r);
        }
        return s;
    }

    @Override public EntitySelector parse(StringReader r) throws CommandSyntaxException { return read(r, single); }

    /** The names of the players online, then the selectors. */
    static CompletableFuture<Suggestions> suggestPlayers(Object source, SuggestionsBuilder b) {
        List<String> names = new ArrayList<>();
        if (source instanceof CommandSourceStack s) names.addAll(List.of(s.getServer().getPlayerList().getPlayerNamesArray()));
        names.addAll(List.of("@p", "@r", "@s", "@a"));
        return SharedSuggestionProvider.suggest(names, b);
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder b) {
        return suggestPlayers(ctx.getSource(), b);
    }
}
