/*
 * Stand-in for Minecraft's Vec3ArgumentType (intermediary class_2277): not the product. "x y z", each a number or
 * ~ with an optional offset.
 */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Neither accepts ^ local coordinates nor centres whole numbers, unlike Minecraft, which does
 * both, adding 0.5 to whole x and z.
 */
public class class_2277 implements ArgumentType<class_2267> {
	public static class_2277 method_9737() {
		return new class_2277();
	}

	public class_2267 method_9738(StringReader reader) throws CommandSyntaxException {
		double[] values = new double[3];
		boolean[] relative = new boolean[3];
		for (int i = 0; i < 3; i++) {
			if (i > 0) reader.expect(' ');
			relative[i] = reader.canRead() && reader.peek() == '~';
			if (relative[i]) reader.skip();
			values[i] = relative[i] && (!reader.canRead() || reader.peek() == ' ') ? 0 : reader.readDouble();
		}
		return new class_2267(values, relative);
	}

	@Override
	public class_2267 parse(StringReader reader) throws CommandSyntaxException {
		return method_9738(reader);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		return class_2172.method_9265(List.of("~ ~ ~"), builder);
	}
}
