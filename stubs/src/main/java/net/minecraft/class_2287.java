/*
 * Stand-in for Minecraft's ItemStackArgumentType (intermediary class_2287): not the product. An item id.
 */
package net.minecraft;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Ignores the registry access for the global item registry and reads a bare id; Minecraft's type
 * uses that access and reads item data too.
 */
public class class_2287 implements ArgumentType<class_2290> {
	private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

	public static class_2287 method_9776(class_7157 access) {
		return new class_2287();
	}

	public class_2290 method_9778(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		class_2960 id = class_2960.read(reader);
		if (!class_7923.field_41178.method_10250(id)) {
			reader.setCursor(start);
			throw UNKNOWN.createWithContext(reader, id);
		}
		return new class_2290(class_7923.field_41178.method_10223(id));
	}

	@Override
	public class_2290 parse(StringReader reader) throws CommandSyntaxException {
		return method_9778(reader);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		return class_2172.method_9265(class_7923.field_41178.method_10235().stream().map(Object::toString).toList(), builder);
	}
}
