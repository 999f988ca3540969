// Stand-in for the game's state definition (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
	private final Map<String, Property<?>> properties = new LinkedHashMap<>();

	public StateDefinition(List<Property<?>> properties) {
		for (Property<?> property : properties) this.properties.put(property.getName(), property);
	}

	/** getProperty: null when the owner has no property of that name. */
	public Property<?> m_61081_(String name) {
		return properties.get(name);
	}
}
