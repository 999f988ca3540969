// Stand-in for the game's block (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
	private final ResourceLocation id;
	private final boolean air;
	private final boolean blockEntity;
	private final StateDefinition<Block, BlockState> definition;
	private final BlockState defaultState;

	/** A block whose default state takes each property's first value. */
	public Block(ResourceLocation id, boolean air, boolean blockEntity, List<Property<?>> properties) {
		this.id = id;
		this.air = air;
		this.blockEntity = blockEntity;
		this.definition = new StateDefinition<>(properties);
		Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
		// Defaults take each property's first value, unlike the game, where blocks set defaults
		// themselves; oak_stairs here start waterlogged=true, in the game false.
		for (Property<?> property : properties) values.put(property, property.getPossibleValues().get(0));
		this.defaultState = new BlockState(this, values);
	}

	public ResourceLocation id() {
		return id;
	}

	public boolean isAir() {
		return air;
	}

	public boolean hasBlockEntity() {
		return blockEntity;
	}

	/** getStateDefinition */
	public StateDefinition<Block, BlockState> m_49965_() {
		return definition;
	}

	/** defaultBlockState */
	public BlockState m_49966_() {
		return defaultState;
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
