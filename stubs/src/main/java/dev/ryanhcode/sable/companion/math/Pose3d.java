/*
 * Stand-in for Sable's pose (dev.ryanhcode.sable.companion.math.Pose3d): not the product. Where a ship's plot stands
 * in the world: the plot point rotationPoint is placed at position, turned by orientation and scaled.
 */
package dev.ryanhcode.sable.companion.math;

import net.minecraft.class_243;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc scale, Vector3dc rotationPoint) implements Pose3dc {
	/** A plot position to its world position. */
	public class_243 transformPosition(class_243 plot) {
		Vector3d v = orientation.transform(new Vector3d(plot.field_1352, plot.field_1351, plot.field_1350).sub(rotationPoint).mul(scale)).add(position);
		return new class_243(v.x, v.y, v.z);
	}
}
