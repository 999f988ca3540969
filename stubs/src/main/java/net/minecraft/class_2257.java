/*
 * Stand-in for Minecraft's BlockStateArgumentType (intermediary class_2257): not the product.
 */
package net.minecraft;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Ignores the registry access for the global block registry, unlike Minecraft, which looks blocks
 * up through that access.
 */
public class class_2257 implements ArgumentType<class_2247> {
	public static class_2257 method_9653(class_7157 access) {
		return new class_2257();
	}

	public class_2247 method_9654(StringReader reader) throws CommandSyntaxException {
		return new class_2247(class_2259.parse(class_7923.field_41175, reader).comp_622());
	}

	@Override
	public class_2247 parse(StringReader reader) throws CommandSyntaxException {
		return method_9654(reader);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		return class_2172.method_9265(class_7923.field_41175.method_10235().stream().map(Object::toString).toList(), builder);
	}
}
