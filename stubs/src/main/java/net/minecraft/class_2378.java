/*
 * Stand-in for Minecraft's Registry (intermediary class_2378): not the product. Ids to values and back; a registry
 * with a default value answers it for unknown ids.
 */
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_2378<T> implements class_7225<T> {
	private final Map<class_2960, T> values = new LinkedHashMap<>();
	private final Map<T, class_2960> ids = new IdentityHashMap<>();
	private final String defaultId;

	class_2378(String defaultId) {
		this.defaultId = defaultId;
	}

	<V extends T> V add(String id, V value) {
		class_2960 key = class_2960.method_12829(id);
		values.put(key, value);
		ids.put(value, key);
		return value;
	}

	T get(String id) {
		return method_10223(class_2960.method_12829(id));
	}

	public class_2960 method_10221(T value) {
		// Unknown values give null here; Minecraft's defaulted registries give the default id.
		return ids.get(value);
	}

	@Override
	public boolean method_10250(class_2960 id) {
		return values.containsKey(id);
	}

	@Override
	public T method_10223(class_2960 id) {
		T value = id == null ? null : values.get(id);
		return value != null || defaultId == null ? value : values.get(class_2960.method_12829(defaultId));
	}

	public Set<class_2960> method_10235() {
		return Collections.unmodifiableSet(values.keySet());
	}
}
