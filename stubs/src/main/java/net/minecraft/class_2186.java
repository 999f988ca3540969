/*
 * Stand-in for Minecraft's EntityArgumentType (intermediary class_2186): not the product. A player name or one of
 * the selectors @p, @a, @s, @r, @e.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class class_2186 implements ArgumentType<class_2300> {
	private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or selector"));

	public static class_2186 method_9308() {
		return new class_2186();
	}

	@Override
	public class_2300 parse(StringReader reader) throws CommandSyntaxException {
		if (reader.canRead() && reader.peek() == '@') {
			reader.skip();
			// A selector here is '@' and one letter from p, a, r, s or e; bracketed arguments such
			// as @e[type=...] are not read, unlike the game, whose selectors accept them.
			if (reader.canRead() && "parse".indexOf(reader.peek()) >= 0) return new class_2300("@" + reader.read());
			throw INVALID.createWithContext(reader);
		}
		String name = reader.readUnquotedString();
		if (name.isEmpty()) throw INVALID.createWithContext(reader);
		return new class_2300(name);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		List<String> names = new ArrayList<>(List.of("@p", "@a", "@s", "@r", "@e"));
		if (context.getSource() instanceof class_2168 source) for (class_3222 player : source.method_9211().method_3760().method_14571()) names.add(player.getName());
		return class_2172.method_9265(names, builder);
	}
}
