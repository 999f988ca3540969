/*
 * Stand-in for Minecraft's BlockState (intermediary class_2680): not the product. One canonical instance per block
 * and property combination, so states compare by identity.
 */
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes side solidity and the fluid from the block alone, ignoring the side and the state's
 * properties; Minecraft derives both from the state, so there a waterlogged state reports water.
 */
public final class class_2680 {
	private final class_2248 block;
	private final Map<class_2769<?>, Comparable<?>> entries;

	class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
		this.block = block;
		this.entries = entries;
	}

	public class_2248 method_26204() {
		return block;
	}

	public class_3610 method_26227() {
		return block.fluid == null ? class_3610.EMPTY : block.fluid.state;
	}

	public boolean method_26215() {
		return block.air;
	}

	public boolean method_31709() {
		return block.hasBlockEntity();
	}

	/** A full solid cube is solid on every side; nothing else is. */
	public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) {
		return block.solid;
	}

	public boolean method_27852(class_2248 other) {
		return block == other;
	}

	public Map<class_2769<?>, Comparable<?>> method_11656() {
		return entries;
	}

	public Collection<class_2769<?>> method_28501() {
		return entries.keySet();
	}

	public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
		Comparable<?> value = entries.get(property);
		if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		return property.values.get(property.values.indexOf(value));
	}

	public <T extends Comparable<T>> class_2680 method_11657(class_2769<T> property, T value) {
		if (!entries.containsKey(property) || !property.values.contains(value)) {
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
		}
		Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(entries);
		changed.put(property, value);
		return block.method_9595().state(changed);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(String.valueOf(block));
		if (!entries.isEmpty()) {
			text.append('[');
			entries.forEach((property, value) -> text.append(property.method_11899()).append('=').append(value).append(','));
			text.setCharAt(text.length() - 1, ']');
		}
		return text.toString();
	}
}
