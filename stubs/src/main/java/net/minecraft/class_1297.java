/*
 * Stand-in for Minecraft's Entity (intermediary class_1297): not the product. Something in a world with a position,
 * a look direction, a velocity, an id and a UUID.
 */
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final class_1299<?> type;
	private final int id = NEXT_ID.incrementAndGet();
	UUID uuid = UUID.randomUUID();
	class_1937 world;
	private double x;
	private double y;
	private double z;
	private float yaw;
	private float pitch;
	private class_243 velocity = class_243.field_1353;
	private boolean removed;
	private class_1297 vehicle;
	public float field_6017;

	protected class_1297(class_1299<?> type, class_1937 world) {
		this.type = type;
		this.world = world;
	}

	public MinecraftServer method_5682() {
		return world.method_8503();
	}

	public String method_5845() {
		return uuid.toString();
	}

	public UUID method_5667() {
		return uuid;
	}

	public class_243 method_19538() {
		return new class_243(x, y, z);
	}

	public class_1299<?> method_5864() {
		return type;
	}

	public boolean method_31481() {
		return removed;
	}

	public class_1297 method_5854() {
		return vehicle;
	}

	public class_1937 method_37908() {
		return world;
	}

	public int method_5628() {
		return id;
	}

	public double method_23317() {
		return x;
	}

	public double method_23318() {
		return y;
	}

	public double method_23321() {
		return z;
	}

	public float method_36454() {
		return yaw;
	}

	public float method_36455() {
		return pitch;
	}

	public float method_17681() {
		return type.width;
	}

	public float method_17682() {
		return type.height;
	}

	public void method_5848() {
		vehicle = null;
	}

	public void method_18799(class_243 velocity) {
		this.velocity = velocity;
	}

	public class_243 getVelocity() {
		return velocity;
	}

	/** The name a command source of this entity carries. */
	public String getName() {
		return class_7923.field_41177.method_10221(type).method_12832();
	}

	/** A command source at this entity, with no permission. */
	public class_2168 method_5671() {
		return new class_2168(text -> { }, method_19538(), (class_3218) world, 0, getName(), this, method_5682());
	}

	public void setPosition(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setRotation(float yaw, float pitch) {
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public void remove() {
		removed = true;
	}

	public class_238 getBoundingBox() {
		double half = type.width / 2.0;
		return new class_238(x - half, y, z - half, x + half, y + type.height, z + half);
	}

	public class_243 method_5720() {
		double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
		return new class_243(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
	}

	/** Walks the look ray from the eyes in small steps up to the distance; stops at the first block that is not air (nor fluid, unless asked). */
	public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
		class_243 look = method_5720();
		double eyeY = y + type.height * 0.85;
		for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
			class_243 point = new class_243(x + look.field_1352 * travelled, eyeY + look.field_1351 * travelled, z + look.field_1350 * travelled);
			class_2338 pos = class_2338.method_49638(point);
			class_2680 state = world.method_8320(pos);
			if (!state.method_26215() && (includeFluids || state.method_26227().method_15769())) return new class_3965(point, pos, class_239.class_240.field_1332);
		}
		class_243 end = new class_243(x + look.field_1352 * maxDistance, eyeY + look.field_1351 * maxDistance, z + look.field_1350 * maxDistance);
		return new class_3965(end, class_2338.method_49638(end), class_239.class_240.MISS);
	}

	public void method_5773() {
	}

	public void method_5694(class_1657 player) {
	}
}
