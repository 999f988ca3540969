/*
 * Stand-in for Minecraft's BlockItem (intermediary class_1747): not the product. Placing puts the block's default
 * state where the context points, if that spot is air or fluid, and uses up one item.
 */
package net.minecraft;

public class class_1747 extends class_1792 {
	private final class_2248 block;

	class_1747(class_2248 block) {
		this.block = block;
	}

	/** Places the block for the context's player; true when the world changed. */
	public boolean place(class_1750 context) {
		class_2680 current = context.method_8045().method_8320(context.method_8037());
		// Minecraft also replaces other replaceable blocks, such as tall grass.
		if (!current.method_26215() && current.method_26227().method_15769()) return false;
		if (!method_7708(context, block.method_9564())) return false;
		context.getStack().setCount(context.getStack().method_7947() - 1);
		return true;
	}

	public boolean method_7708(class_1750 context, class_2680 state) {
		return context.method_8045().method_30092(context.method_8037(), state, 11, 512);
	}
}
