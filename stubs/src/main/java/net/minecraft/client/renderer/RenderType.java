// Stand-in for the game client's render layer (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
	private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
	private static final RenderType LINES = named("lines");

	private final String name;

	private RenderType(String name) {
		this.name = name;
	}

	private static RenderType named(String name) {
		return TYPES.computeIfAbsent(name, RenderType::new);
	}

	/** entityTranslucent */
	public static RenderType m_110473_(ResourceLocation texture) {
		return named("entity_translucent(" + texture + ")");
	}

	/** lines */
	public static RenderType m_110504_() {
		return LINES;
	}

	public boolean lines() {
		return this == LINES;
	}

	@Override
	public String toString() {
		return name;
	}
}
