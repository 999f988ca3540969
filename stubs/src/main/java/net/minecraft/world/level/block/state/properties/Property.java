// Stand-in for the game's block state property (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public class Property<T extends Comparable<T>> {
	private final String name;
	private final List<T> values;

	public Property(String name, List<T> values) {
		this.name = name;
		this.values = List.copyOf(values);
	}

	public static Property<Boolean> bool(String name) {
		return new Property<>(name, List.of(true, false));
	}

	public static Property<String> of(String name, String... values) {
		return new Property<>(name, List.of(values));
	}

	public String getName() {
		return name;
	}

	public List<T> getPossibleValues() {
		return values;
	}

	/** getValue: the value whose name is given, if the property has it. */
	public Optional<T> m_6215_(String value) {
		return values.stream().filter(candidate -> candidate.toString().equals(value)).findFirst();
	}

	@Override
	public String toString() {
		return name;
	}
}
