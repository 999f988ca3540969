/*
 * Stand-in for Sable's server-side sub-level (dev.ryanhcode.sable.sublevel.ServerSubLevel): not the product. A ship on
 * the server, a body of the physics pipeline.
 */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.class_1937;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
	public ServerSubLevel(class_1937 level, LevelPlot plot, Pose3d pose) {
		super(level, plot, pose);
	}
}
