/*
 * Stand-in for Minecraft's Block (intermediary class_2248): not the product. Whether it is air, a full solid cube,
 * a fluid, and which block entity it carries; its states come from its state manager.
 */
package net.minecraft;

import java.util.function.BiFunction;

public class class_2248 {
	final boolean air;
	final boolean solid;
	final class_3611 fluid;
	private final BiFunction<class_2338, class_2680, class_2586> blockEntity;
	private final class_2689 stateManager;

	class_2248(boolean air, boolean solid, class_3611 fluid, BiFunction<class_2338, class_2680, class_2586> blockEntity, class_2769<?>... properties) {
		this.air = air;
		this.solid = solid;
		this.fluid = fluid;
		this.blockEntity = blockEntity;
		this.stateManager = new class_2689(this, properties);
	}

	public class_2680 method_9564() {
		return stateManager.defaultState;
	}

	public class_2689 method_9595() {
		return stateManager;
	}

	boolean hasBlockEntity() {
		return blockEntity != null;
	}

	class_2586 createBlockEntity(class_2338 pos, class_2680 state) {
		return blockEntity == null ? null : blockEntity.apply(pos, state);
	}

	@Override
	public String toString() {
		return "Block{" + class_7923.field_41175.method_10221(this) + "}";
	}
}
