/*
 * Stand-in for Minecraft's ChunkPos (intermediary class_1923): not the product. A 16x16 column of blocks.
 */
package net.minecraft;

public class class_1923 {
	private final int x;
	private final int z;

	public class_1923(class_2338 pos) {
		this.x = pos.method_10263() >> 4;
		this.z = pos.method_10260() >> 4;
	}

	public static long method_8331(int x, int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_1923 chunk && chunk.x == x && chunk.z == z;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(method_8331(x, z));
	}
}
