// Stand-in for the game client's view frustum (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// A view cone round the camera's look direction, wide enough for the screen's corners, out to the render distance.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Frustum {
	private final Vec3 position;
	private final Vector3f look;
	private final double halfAngle;
	private final double distance;

	public Frustum(Vec3 position, Vector3f look, double verticalFovDegrees, double aspect, double distance) {
		this.position = position;
		this.look = new Vector3f(look).normalize();
		this.halfAngle = Math.atan(Math.tan(Math.toRadians(verticalFovDegrees / 2)) * Math.sqrt(1 + aspect * aspect));
		this.distance = distance;
	}

	/** isVisible: some part of the box lies in the cone. */
	public boolean m_113029_(AABB box) {
		double cx = (box.f_82288_ + box.f_82291_) / 2 - position.f_82479_;
		double cy = (box.f_82289_ + box.f_82292_) / 2 - position.f_82480_;
		double cz = (box.f_82290_ + box.f_82293_) / 2 - position.f_82481_;
		double radius = Math.sqrt(Math.pow(box.f_82291_ - box.f_82288_, 2) + Math.pow(box.f_82292_ - box.f_82289_, 2) + Math.pow(box.f_82293_ - box.f_82290_, 2)) / 2;
		double length = Math.sqrt(cx * cx + cy * cy + cz * cz);
		if (length <= radius) return true;
		if (length - radius > distance) return false;
		double angle = Math.acos(Math.max(-1, Math.min(1, (cx * look.x + cy * look.y + cz * look.z) / length)));
		return angle - Math.asin(radius / length) <= halfAngle;
	}
}
