/*
 * Stand-in for Sable's per-world physics system (dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem): not the
 * product. It can be paused; a step moves a ship to the pose given, as the simulation would, unless paused.
 */
package dev.ryanhcode.sable.sublevel.system;

import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.class_1937;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public class SubLevelPhysicsSystem {
	private static final Map<class_1937, SubLevelPhysicsSystem> SYSTEMS = new WeakHashMap<>();

	private final PhysicsPipeline pipeline = new PhysicsPipeline();
	private boolean paused;

	public static SubLevelPhysicsSystem get(class_1937 level) {
		return SYSTEMS.computeIfAbsent(level, key -> new SubLevelPhysicsSystem());
	}

	public boolean getPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public PhysicsPipeline getPipeline() {
		return pipeline;
	}

	/** Moves the ship to the pose and refreshes its bounds; false while paused. */
	public boolean step(ServerSubLevel ship, Vector3dc position, Quaterniondc orientation) {
		if (paused) return false;
		pipeline.teleport(ship, position, orientation);
		ship.updateBoundingBox();
		ship.updateLastPose();
		return true;
	}
}
