/*
 * Stand-in for Sable's sub-level observer (dev.ryanhcode.sable.api.sublevel.SubLevelObserver): not the product. Told
 * when a container gains or loses a ship.
 */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface SubLevelObserver {
	void onSubLevelAdded(SubLevel subLevel);

	void onSubLevelRemoved(SubLevel subLevel, RemovalReason reason);

	enum RemovalReason {
		REMOVED
	}
}
