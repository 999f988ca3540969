/*
 * Stand-in for Minecraft's Identifier (intermediary class_2960): not the product. "namespace:path", namespace
 * "minecraft" when none is given.
 */
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** The identifier the text names, or null when it is not one. */
	public static class_2960 method_12829(String text) {
		if (text == null) return null;
		int colon = text.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : text.substring(0, colon), path = text.substring(colon + 1);
		// A leading colon gives null here; Minecraft reads ":stone" as minecraft:stone.
		if (namespace.isEmpty() || path.isEmpty() || !namespace.chars().allMatch(c -> valid(c, false)) || !path.chars().allMatch(c -> valid(c, true))) return null;
		return new class_2960(namespace, path);
	}

	/** Reads an identifier from the input; fails with the input marked when it is not one. */
	static class_2960 read(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead() && (valid(reader.peek(), true) || reader.peek() == ':')) reader.skip();
		class_2960 id = method_12829(reader.getString().substring(start, reader.getCursor()));
		if (id != null) return id;
		reader.setCursor(start);
		throw new SimpleCommandExceptionType(new LiteralMessage("Invalid ID")).createWithContext(reader);
	}

	static boolean valid(int c, boolean path) {
		return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/';
	}

	public String method_12836() {
		return namespace;
	}

	public String method_12832() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return namespace.hashCode() * 31 + path.hashCode();
	}

	@Override
	public int compareTo(class_2960 other) {
		int result = path.compareTo(other.path);
		return result != 0 ? result : namespace.compareTo(other.namespace);
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
