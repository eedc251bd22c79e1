// Stand-in for Minecraft (not served): helpers that offer the candidates matching what is typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {

    /** Does the candidate start with the typed text, or has a word (after '_', '.', '/' or ':') that does? */
    static boolean matchesSubStr(String typed, String candidate) {
        // Word starts here also follow '/' and ':', while Minecraft's own matchesSubStr splits
        // only at '.' and '_'.
        for (int i = 0; !candidate.startsWith(typed, i); i++) {
            int next = -1;
            for (char sep : new char[]{'_', '.', '/', ':'}) {
                int j = candidate.indexOf(sep, i);
                if (j >= 0 && (next < 0 || j < next)) next = j;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder b) {
        String typed = b.getRemainingLowerCase();
        for (String s : candidates) if (matchesSubStr(typed, s.toLowerCase(Locale.ROOT))) b.suggest(s);
        return b.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder b) { return suggest(candidates::iterator, b); }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder b) { return suggest(Arrays.asList(candidates), b); }

    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder b) {
        String typed = b.getRemainingLowerCase();
        boolean ns = typed.indexOf(':') > -1;
        for (ResourceLocation id : ids) {
            if (ns ? matchesSubStr(typed, id.toString()) : matchesSubStr(typed, id.getNamespace()) || id.getNamespace().equals("minecraft") && matchesSubStr(typed, id.getPath()))
                b.suggest(id.toString());
        }
        return b.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> ids, SuggestionsBuilder b) { return suggestResource(ids::iterator, b); }
}
