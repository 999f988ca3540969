/*
 * Stand-in for Sable's read-only pose (dev.ryanhcode.sable.companion.math.Pose3dc): not the product.
 */
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface Pose3dc {
	Vector3dc position();

	Quaterniondc orientation();

	Vector3dc scale();
}
