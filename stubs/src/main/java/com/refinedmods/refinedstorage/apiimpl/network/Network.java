/*
 * Stand-in for Refined Storage 1's Network: not the product. A network whose controller stands at a position, storing
 * items and fluids without a limit. Inserts return what was not stored (nothing here), extracts what was taken; the
 * contents change only when PERFORM, not when SIMULATE. Extracts take only a stored stack that the filter accepts.
 */
package com.refinedmods.refinedstorage.apiimpl.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.api.util.Action;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3611;
import net.minecraftforge.fluids.FluidStack;

public class Network implements INetwork {
	private final class_1937 level;
	private final class_2338 position;
	private final Map<class_1792, Integer> items = new HashMap<>();
	private final Map<class_3611, Integer> fluids = new HashMap<>();

	public Network(class_1937 level, class_2338 position) {
		this.level = level;
		this.position = position;
	}

	public class_1937 getLevel() {
		return level;
	}

	public class_2338 getPosition() {
		return position;
	}

	public class_1799 insertItem(class_1799 stack, int size, Action action) {
		move(items, stack.method_7909(), size, true, action);
		// Always empty here; Refined Storage returns what its storages could not hold.
		return class_1799.field_8037;
	}

	/**
	 * Flags are ignored here; Refined Storage matches stacks by them.
	 */
	public class_1799 extractItem(class_1799 stack, int size, int flags, Action action, Predicate<class_1799> filter) {
		class_1792 item = stack.method_7909();
		if (!filter.test(new class_1799(item, items.getOrDefault(item, 0)))) return class_1799.field_8037;
		return new class_1799(item, move(items, item, size, false, action));
	}

	public FluidStack insertFluid(FluidStack stack, int size, Action action) {
		move(fluids, stack.getFluid(), size, true, action);
		return new FluidStack(stack.getFluid(), 0);
	}

	public FluidStack extractFluid(FluidStack stack, int size, int flags, Action action, Predicate<FluidStack> filter) {
		class_3611 fluid = stack.getFluid();
		if (!filter.test(new FluidStack(fluid, fluids.getOrDefault(fluid, 0)))) return new FluidStack(fluid, 0);
		return new FluidStack(fluid, move(fluids, fluid, size, false, action));
	}

	/** Adds size, or takes up to size of what is stored; returns the amount moved. */
	private static <T> int move(Map<T, Integer> stored, T what, int size, boolean insert, Action action) {
		int moved = Math.max(0, insert ? size : Math.min(size, stored.getOrDefault(what, 0)));
		if (action == Action.PERFORM && moved > 0) stored.merge(what, insert ? moved : -moved, (had, more) -> had + more == 0 ? null : had + more);
		return moved;
	}
}
