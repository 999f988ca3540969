/*
 * Stand-in for Sable's sub-level (dev.ryanhcode.sable.sublevel.SubLevel), a ship: not the product. Its blocks stand in
 * its plot, a region of the world far out, and its pose places the plot in the world.
 */
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;

public abstract class SubLevel {
	private final UUID id = UUID.randomUUID();
	private final class_1937 level;
	private final LevelPlot plot;
	private Pose3d pose;
	private Pose3d lastPose;
	private BoundingBox3dc bounds;
	private boolean removed;

	protected SubLevel(class_1937 level, LevelPlot plot, Pose3d pose) {
		this.level = level;
		this.plot = plot;
		this.pose = this.lastPose = pose;
	}

	public UUID getUniqueId() {
		return id;
	}

	public class_1937 getLevel() {
		return level;
	}

	public LevelPlot getPlot() {
		return plot;
	}

	public Pose3d logicalPose() {
		return pose;
	}

	public void setPose(Pose3d pose) {
		this.pose = pose;
	}

	/** Settles the pose: the stand-in has no client to interpolate from the last pose. */
	public void updateLastPose() {
		lastPose = pose;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void markRemoved() {
		removed = true;
	}

	/** The world box around the plot's blocks at the pose, as last updated. */
	public BoundingBox3dc boundingBox() {
		return bounds;
	}

	/** Recomputes the box from the plot's blocks and the current pose: the hull of the eight turned corners. */
	public void updateBoundingBox() {
		int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE}, max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		for (class_2338 pos : plot.blocks()) {
			int[] p = {pos.method_10263(), pos.method_10264(), pos.method_10260()};
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], p[i]);
				max[i] = Math.max(max[i], p[i] + 1);
			}
		}
		if (min[0] > max[0]) return;
		double[] low = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, high = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < 8; i++) {
			class_243 v = pose.transformPosition(new class_243((i & 1) == 0 ? min[0] : max[0], (i & 2) == 0 ? min[1] : max[1], (i & 4) == 0 ? min[2] : max[2]));
			double[] c = {v.field_1352, v.field_1351, v.field_1350};
			for (int j = 0; j < 3; j++) {
				low[j] = Math.min(low[j], c[j]);
				high[j] = Math.max(high[j], c[j]);
			}
		}
		bounds = new BoundingBox3dc(low[0], low[1], low[2], high[0], high[1], high[2]);
	}

	/** The stand-in keeps one box, in world space. */
	public void forceUpdateGlobalBounds() {
		updateBoundingBox();
	}
}
