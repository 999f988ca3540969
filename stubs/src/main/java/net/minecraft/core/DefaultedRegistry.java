// Stand-in for the game's registry with a default entry (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> {
	private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();
	private final ResourceLocation defaultKey;

	public DefaultedRegistry(ResourceLocation defaultKey) {
		this.defaultKey = defaultKey;
	}

	public T register(ResourceLocation id, T value) {
		entries.put(id, value);
		return value;
	}

	/** containsKey */
	public boolean m_7804_(ResourceLocation id) {
		return entries.containsKey(id);
	}

	/** get: the default entry for an unknown id. */
	public T m_7745_(ResourceLocation id) {
		T value = id == null ? null : entries.get(id);
		return value != null ? value : entries.get(defaultKey);
	}
}
