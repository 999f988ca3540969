/*
 * Stand-in for Forge's FluidStack: not the product. A fluid and an amount in millibuckets.
 */
package net.minecraftforge.fluids;

import net.minecraft.class_3611;

public class FluidStack {
	private final class_3611 fluid;
	private final int amount;

	public FluidStack(class_3611 fluid, int amount) {
		this.fluid = fluid;
		this.amount = amount;
	}

	public class_3611 getFluid() {
		return fluid;
	}

	public int getAmount() {
		return amount;
	}
}
