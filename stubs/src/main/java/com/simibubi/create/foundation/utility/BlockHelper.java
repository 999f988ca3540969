/*
 * Stand-in for Create's BlockHelper: not the product. How Create's machines (drills, saws, deployers) break a block:
 * the block turns to air and its item goes to the callback.
 */
package com.simibubi.create.foundation.utility;

import java.util.function.Consumer;

import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class BlockHelper {
	/** The player is the machine's stand-in player, or null; the tool and effect chance do not change what drops here. */
	public static void destroyBlockAs(class_1937 world, class_2338 pos, class_1657 player, class_1799 usedTool, float effectChance, Consumer<class_1799> droppedItemCallback) {
		class_2680 state = world.method_8320(pos);
		if (state.method_26215() || !world.method_30092(pos, class_7923.field_41175.method_10223(class_2960.method_12829("minecraft:air")).method_9564(), 3, 512)) return;
		class_1792 item = class_7923.field_41178.method_10223(class_7923.field_41175.method_10221(state.method_26204()));
		// Drops only the block's own item; Create drops by the loot table.
		if (item instanceof class_1747) droppedItemCallback.accept(new class_1799(item));
	}
}
