/*
 * Stand-in for Minecraft's PlayerEntity (intermediary class_1657): not the product. A profile, an inventory and the
 * menu open now (its own inventory menu when none other is).
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
	private final GameProfile profile;
	private final class_1661 inventory;
	final class_1703 playerScreenHandler;
	public class_1703 field_7512;

	protected class_1657(class_1937 world, GameProfile profile) {
		super(class_7923.field_41177.get("minecraft:player"), world);
		this.profile = profile;
		this.uuid = profile.getId();
		this.inventory = new class_1661(this);
		this.playerScreenHandler = new PlayerScreenHandler(inventory);
		this.field_7512 = playerScreenHandler;
	}

	public GameProfile method_7334() {
		return profile;
	}

	@Override
	public String getName() {
		return profile.getName();
	}

	public class_1661 method_31548() {
		return inventory;
	}

	@Override
	public class_1799 method_6047() {
		return inventory.method_5438(inventory.selectedSlot);
	}

	public abstract void method_7353(class_2561 message, boolean overlay);

	/** Throws the stack two blocks ahead of the player as an item entity that cannot be picked up for 40 ticks. */
	public class_1542 method_7329(class_1799 stack, boolean throwRandomly, boolean retainOwnership) {
		// Ignores both flags; Minecraft throws randomly or keeps the thrower as owner by them.
		if (stack.method_7960()) return null;
		class_243 look = method_5720();
		double length = Math.max(1e-6, Math.hypot(look.field_1352, look.field_1350));
		class_1542 item = new class_1542(world, method_23317() + 2 * look.field_1352 / length, method_23318(), method_23321() + 2 * look.field_1350 / length, stack);
		item.pickupDelay = 40;
		world.spawnEntity(item);
		return item;
	}
}
