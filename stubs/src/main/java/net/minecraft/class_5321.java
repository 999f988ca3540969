/*
 * Stand-in for Minecraft's RegistryKey (intermediary class_5321): not the product. A value's id within a registry;
 * one instance per registry and id.
 */
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys are interned in a concurrent map by registry id and value id, so asking twice for the same
 * pair gives the same instance.
 */
public final class class_5321<T> {
	private static final Map<List<class_2960>, class_5321<?>> KEYS = new ConcurrentHashMap<>();

	private final class_2960 registry;
	private final class_2960 value;

	private class_5321(class_2960 registry, class_2960 value) {
		this.registry = registry;
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
		return (class_5321<T>) KEYS.computeIfAbsent(List.of(registry.value, value), key -> new class_5321<>(registry.value, value));
	}

	@SuppressWarnings("unchecked")
	static <T> class_5321<class_2378<T>> ofRegistry(String id) {
		class_2960 value = class_2960.method_12829(id), root = class_2960.method_12829("minecraft:root");
		return (class_5321<class_2378<T>>) KEYS.computeIfAbsent(List.of(root, value), key -> new class_5321<>(root, value));
	}

	public class_2960 method_29177() {
		return value;
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + value + "]";
	}
}
