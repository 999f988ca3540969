/*
 * Stand-in for Minecraft's CommandSource (intermediary class_2172): not the product.
 */
package net.minecraft;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface class_2172 {
	/** Suggests the candidates that start with what is typed, ignoring case. */
	static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		// Prefix only; Minecraft also matches after underscores.
		for (String candidate : candidates) if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
		return builder.buildFuture();
	}
}
