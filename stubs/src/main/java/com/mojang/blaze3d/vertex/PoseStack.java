// Stand-in for blaze3d's matrix stack (Minecraft 1.20.1, SRG members): not part of the product.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
	}

	/** translate */
	public void m_85837_(double x, double y, double z) {
		m_85850_().pose.translate((float) x, (float) y, (float) z);
	}

	/** scale */
	public void m_85841_(float x, float y, float z) {
		Pose last = m_85850_();
		last.pose.scale(x, y, z);
		// Normals get plain inverse scales here, even for an equal positive scale, which Minecraft
		// leaves unchanged.
		if (x != 0 && y != 0 && z != 0) last.normal.scale(1F / x, 1F / y, 1F / z);
	}

	/** mulPose */
	public void m_252781_(Quaternionf rotation) {
		Pose last = m_85850_();
		last.pose.rotate(rotation);
		last.normal.rotate(rotation);
	}

	/** pushPose */
	public void m_85836_() {
		Pose last = m_85850_();
		poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
	}

	/** popPose */
	public void m_85849_() {
		// Popping the only pose throws here, while Minecraft's popPose just removes it.
		if (poses.size() == 1) throw new IllegalStateException("pose stack underflow");
		poses.removeLast();
	}

	/** last */
	public Pose m_85850_() {
		return poses.getLast();
	}

	public boolean clear() {
		return poses.size() == 1;
	}

	public static final class Pose {
		final Matrix4f pose;
		final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		/** pose */
		public Matrix4f m_252922_() {
			return pose;
		}

		public Matrix3f normal() {
			return normal;
		}
	}
}
