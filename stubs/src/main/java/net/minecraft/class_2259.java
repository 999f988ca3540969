/*
 * Stand-in for Minecraft's BlockArgumentParser (intermediary class_2259): not the product. Reads "id" or
 * "id[name=value,...]" into a block state.
 */
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/**
 * Ignores allowSnbt and never reads NBT, and a repeated property simply replaces the earlier
 * value; Minecraft's parser reads NBT when allowed and rejects a property set twice.
 */
public final class class_2259 {
	private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(text -> new LiteralMessage("Invalid block state: " + text));

	private class_2259() {
	}

	public static class_7211 method_41957(class_7225<class_2248> registry, String text, boolean allowSnbt) throws CommandSyntaxException {
		StringReader reader = new StringReader(text);
		class_7211 result = parse(registry, reader);
		if (reader.canRead()) throw INVALID.createWithContext(reader, text);
		return result;
	}

	static class_7211 parse(class_7225<class_2248> registry, StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		class_2960 id = class_2960.read(reader);
		if (!registry.method_10250(id)) {
			reader.setCursor(start);
			throw INVALID.createWithContext(reader, id);
		}
		class_2680 state = registry.method_10223(id).method_9564();
		if (reader.canRead() && reader.peek() == '[') {
			reader.skip();
			while (reader.canRead() && reader.peek() != ']') {
				String name = reader.readUnquotedString();
				reader.expect('=');
				state = with(state, state.method_26204().method_9595().method_11663(name), reader.readUnquotedString(), reader);
				if (reader.canRead() && reader.peek() == ',') reader.skip();
			}
			reader.expect(']');
		}
		return new class_7211(state);
	}

	private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value, StringReader reader) throws CommandSyntaxException {
		if (property == null) throw INVALID.createWithContext(reader, value);
		T parsed = property.method_11900(value).orElse(null);
		if (parsed == null) throw INVALID.createWithContext(reader, value);
		return state.method_11657(property, parsed);
	}

	public record class_7211(class_2680 comp_622) {
	}
}
