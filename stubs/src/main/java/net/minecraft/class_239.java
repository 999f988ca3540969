/*
 * Stand-in for Minecraft's HitResult (intermediary class_239): not the product. Where a ray stopped and on what.
 */
package net.minecraft;

public abstract class class_239 {
	private final class_243 pos;

	protected class_239(class_243 pos) {
		this.pos = pos;
	}

	public abstract class_240 method_17783();

	public class_243 method_17784() {
		return pos;
	}

	/** Only BLOCK is named by the mod; the others carry plain names. */
	public enum class_240 {
		MISS,
		field_1332,
		ENTITY
	}
}
