/*
 * Stand-in for AE2's AEKey: not the product. What a network stores: here an item, counted in whole items.
 */
package appeng.api.stacks;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public record AEKey(class_1792 item) {
	public class_2960 getId() {
		return class_7923.field_41178.method_10221(item);
	}

	/** Items have no unit symbol. */
	public String getUnitSymbol() {
		return null;
	}

	public long getAmountPerUnit() {
		return 1;
	}
}
