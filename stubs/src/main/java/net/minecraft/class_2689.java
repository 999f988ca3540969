/*
 * Stand-in for Minecraft's StateManager (intermediary class_2689): not the product. Builds every state of a block
 * (each combination of its property values) once.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps properties in the order given and accepts a repeated one, unlike Minecraft, whose builder
 * sorts properties by name and rejects duplicates.
 */
public final class class_2689 {
	private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();
	private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
	final class_2680 defaultState;

	class_2689(class_2248 block, class_2769<?>... properties) {
		List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>();
		combinations.add(new LinkedHashMap<>());
		for (class_2769<?> property : properties) {
			this.properties.put(property.method_11899(), property);
			List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
				for (Comparable<?> value : property.values) {
					Map<class_2769<?>, Comparable<?>> entries = new LinkedHashMap<>(combination);
					entries.put(property, value);
					next.add(entries);
				}
			}
			combinations = next;
		}
		for (Map<class_2769<?>, Comparable<?>> entries : combinations) {
			states.put(entries, new class_2680(block, Collections.unmodifiableMap(entries)));
		}
		this.defaultState = states.get(combinations.get(0));
	}

	public class_2769<?> method_11663(String name) {
		return properties.get(name);
	}

	class_2680 state(Map<class_2769<?>, Comparable<?>> entries) {
		return states.get(entries);
	}
}
