/*
 * Stand-in for AE2's IGridNode: not the product. A machine's place on a network: its world and the block entity
 * that owns it.
 */
package appeng.api.networking;

import net.minecraft.class_3218;

public interface IGridNode {
	class_3218 getLevel();

	Object getOwner();
}
