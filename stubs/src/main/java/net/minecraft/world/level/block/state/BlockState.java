// Stand-in for the game's block state (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
	private final Block owner;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
		this.owner = owner;
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	/** setValue */
	public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
		if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
		if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
		Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		return new BlockState(owner, changed);
	}

	/** getProperties */
	public Collection<Property<?>> m_61147_() {
		return values.keySet();
	}

	/** hasBlockEntity */
	public boolean m_155947_() {
		return owner.hasBlockEntity();
	}

	/** isAir */
	public boolean m_60795_() {
		return owner.isAir();
	}

	/** getRenderShape */
	public RenderShape m_60799_() {
		// Only air is INVISIBLE here; the game's chest gives ENTITYBLOCK_ANIMATED.
		return owner.isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
	}

	@Override
	public boolean equals(Object other) {
		// setValue builds new states here, so equality is by value; the game reuses one instance
		// per state.
		return other instanceof BlockState state && state.owner == owner && state.values.equals(values);
	}

	@Override
	public int hashCode() {
		return 31 * owner.hashCode() + values.hashCode();
	}

	@Override
	public String toString() {
		return owner + values.entrySet().stream().map(entry -> " " + entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining());
	}
}
