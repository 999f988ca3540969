/*
 * Stand-in for Minecraft's DimensionArgumentType (intermediary class_2181): not the product. A dimension id.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class class_2181 implements ArgumentType<class_2960> {
	public static class_2181 method_9288() {
		return new class_2181();
	}

	public class_2960 method_9287(StringReader reader) throws CommandSyntaxException {
		return class_2960.read(reader);
	}

	@Override
	public class_2960 parse(StringReader reader) throws CommandSyntaxException {
		return method_9287(reader);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		List<String> ids = new ArrayList<>();
		// Only a server command source gets dimension suggestions in this stub; any other source
		// gets none, whereas the game asks any command source for its world keys.
		if (context.getSource() instanceof class_2168 source) for (class_3218 world : source.method_9211().method_3738()) ids.add(world.method_27983().method_29177().toString());
		return class_2172.method_9265(ids, builder);
	}
}
