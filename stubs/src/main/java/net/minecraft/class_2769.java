/*
 * Stand-in for Minecraft's block state Property (intermediary class_2769): not the product. A named property with
 * its allowed values, each written as its string form.
 */
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_2769<T extends Comparable<T>> {
	private final String name;
	final List<T> values;

	class_2769(String name, List<T> values) {
		this.name = name;
		this.values = List.copyOf(values);
	}

	public String method_11899() {
		return name;
	}

	public String method_11901(T value) {
		// String.valueOf here; Minecraft enum properties use asString.
		return String.valueOf(value);
	}

	public Optional<T> method_11900(String text) {
		for (T value : values) if (method_11901(value).equals(text)) return Optional.of(value);
		return Optional.empty();
	}

	@Override
	public String toString() {
		return name;
	}
}
