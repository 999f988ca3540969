// Stand-in for the game's entity (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	private double x, y, z;
	private float yRot, xRot;
	private final float eyeHeight;

	protected Entity(float eyeHeight) {
		this.eyeHeight = eyeHeight;
	}

	/** Places the entity; yaw 0 faces south (+z), pitch 90 faces straight down. */
	public void moveTo(double x, double y, double z, float yRot, float xRot) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yRot = yRot;
		this.xRot = xRot;
	}

	public float getYRot() {
		return yRot;
	}

	public float getXRot() {
		return xRot;
	}

	/** getX */
	public double m_20185_() {
		return x;
	}

	/** getY */
	public double m_20186_() {
		return y;
	}

	/** getZ */
	public double m_20189_() {
		return z;
	}

	/** position */
	public Vec3 m_20182_() {
		return new Vec3(x, y, z);
	}

	/** blockPosition */
	public BlockPos m_20183_() {
		return BlockPos.containing(x, y, z);
	}

	/** getEyePosition */
	public Vec3 m_146892_() {
		return new Vec3(x, y + eyeHeight, z);
	}

	/** getViewVector: the unit vector the entity looks along (the partial tick changes nothing here). */
	public Vec3 m_20252_(float partialTick) {
		double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
		return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	/** hasPermissions: plain entities hold no permission level. */
	public boolean m_20310_(int level) {
		return false;
	}
}
