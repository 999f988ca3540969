// Stand-in for the game client's camera (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Sits at the eyes of the entity it follows and looks where that entity looks.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
	private Vec3 position = new Vec3(0, 0, 0);
	private final Vector3f look = new Vector3f(0, 0, 1);
	private final Vector3f up = new Vector3f(0, 1, 0);
	private final Vector3f left = new Vector3f(1, 0, 0);
	private final Quaternionf rotation = new Quaternionf();

	public void setup(Entity entity) {
		position = entity.m_146892_();
		Vec3 view = entity.m_20252_(1F);
		look.set((float) view.f_82479_, (float) view.f_82480_, (float) view.f_82481_).normalize();
		// Straight up or down, the horizontal facing still gives the left side.
		double yaw = Math.toRadians(-entity.getYRot());
		Vector3f flat = new Vector3f((float) Math.sin(yaw), 0F, (float) Math.cos(yaw));
		new Vector3f(0, 1, 0).cross(flat, left).normalize();
		look.cross(left, up).normalize();
		rotation.setFromNormalized(new Matrix3f(left, up, look));
	}

	/** getPosition */
	public Vec3 m_90583_() {
		return position;
	}

	/** getLookVector */
	public Vector3f m_253058_() {
		return look;
	}

	/** getUpVector */
	public Vector3f m_253028_() {
		return up;
	}

	/** getLeftVector */
	public Vector3f m_252775_() {
		return left;
	}

	/** rotation */
	public Quaternionf m_253121_() {
		return rotation;
	}
}
