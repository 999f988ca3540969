/*
 * Stand-in for Sable's physics pipeline (dev.ryanhcode.sable.api.physics.PhysicsPipeline): not the product and no
 * physics engine: a body is where it was last put.
 */
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsPipeline {
	/** Puts the body at the position and orientation, keeping its scale and plot point; paused or not. */
	public void teleport(PhysicsPipelineBody body, Vector3dc position, Quaterniondc orientation) {
		SubLevel ship = (SubLevel) body;
		Pose3d pose = ship.logicalPose();
		ship.setPose(new Pose3d(new Vector3d(position), new Quaterniond(orientation), pose.scale(), pose.rotationPoint()));
	}

	/** The stand-in's bodies keep no velocity: they move only by steps and teleports. */
	public void resetVelocity(PhysicsPipelineBody body) {
	}
}
