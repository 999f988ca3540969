/*
 * Stand-in for Minecraft's BlockPos (intermediary class_2338): not the product. A block position; packs into a long
 * as 26 bits of x, 26 of z and 12 of y.
 */
package net.minecraft;

public class class_2338 extends class_2382 {
	public class_2338(int x, int y, int z) {
		super(x, y, z);
	}

	public static class_2338 method_49638(class_2374 position) {
		return new class_2338((int) Math.floor(position.method_10216()), (int) Math.floor(position.method_10214()), (int) Math.floor(position.method_10215()));
	}

	public static class_2338 method_10092(long packed) {
		return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}

	public long method_10063() {
		return ((long) method_10263() & 0x3FFFFFFL) << 38 | ((long) method_10260() & 0x3FFFFFFL) << 12 | (method_10264() & 0xFFFL);
	}

	public class_2338 method_10062() {
		return this;
	}

	public class_2338 method_10069(int dx, int dy, int dz) {
		return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
	}

	public class_2338 method_10093(class_2350 direction) {
		return method_10069(direction.dx, direction.dy, direction.dz);
	}

	public String method_23854() {
		return method_10263() + ", " + method_10264() + ", " + method_10260();
	}
}
