// Stand-in for the Minecraft host API (not the real library): a small working brigadier replacement.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        if (!result.contains(text)) result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(new Suggestions(result)); }
}
