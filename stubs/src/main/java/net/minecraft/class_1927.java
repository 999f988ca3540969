/*
 * Stand-in for Minecraft's Explosion (intermediary class_1927): not the product. Removes the blocks within its power
 * of its centre, bedrock excepted.
 */
package net.minecraft;

public class class_1927 {
	private final class_1937 field_9187;
	private final class_1297 entity;
	private final class_243 center;
	private final float power;

	public class_1927(class_1937 world, class_1297 entity, double x, double y, double z, float power) {
		this.field_9187 = world;
		this.entity = entity;
		this.center = new class_243(x, y, z);
		this.power = power;
	}

	public class_1309 method_8347() {
		return entity instanceof class_1309 living ? living : null;
	}

	public class_1297 method_46406() {
		return entity;
	}

	/** Destroys the blocks; the game first collects them, the stand-in does both here. */
	public void method_8350(boolean particles) {
		// A plain sphere here; Minecraft casts rays that blast resistance weakens.
		int r = (int) Math.ceil(power);
		class_2338 middle = class_2338.method_49638(center);
		class_2248 bedrock = class_7923.field_41175.get("minecraft:bedrock");
		for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
			class_2338 pos = middle.method_10069(dx, dy, dz);
			if (dx * dx + dy * dy + dz * dz > power * power || field_9187.method_8320(pos).method_27852(bedrock)) continue;
			field_9187.method_30092(pos, class_7923.field_41175.get("minecraft:air").method_9564(), 3, 512);
		}
	}
}
