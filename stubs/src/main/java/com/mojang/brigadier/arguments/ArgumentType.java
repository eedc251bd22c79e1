// Stand-in for Mojang Brigadier (not served): ArgumentType, reads one argument's value from the typed line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public interface ArgumentType<T> {
    /** Reads the value at the reader's cursor, leaving the cursor just after it. */
    T parse(StringReader reader) throws CommandSyntaxException;

    /** What the dispatcher calls; a type that needs the command's source overrides it. */
    default <S> T parse(StringReader reader, S source) throws CommandSyntaxException {
        return parse(reader);
    }

    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }
}
