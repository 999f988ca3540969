/*
 * Stand-in for Minecraft's ServerPlayerInteractionManager (intermediary class_3225): not the product. A player's
 * block breaking: at once (finishing), or mined over five ticks; a broken block drops its item. Left and right clicks
 * on a block.
 */
package net.minecraft;

public class class_3225 {
	protected class_3218 field_14007;
	protected final class_3222 field_14008;
	private class_2338 miningPos;
	private long miningStart;

	public class_3225(class_3222 player) {
		this.field_14008 = player;
		this.field_14007 = player.method_51469();
	}

	/** A left click on a block: starts mining it. */
	public void method_14263(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence) {
		miningPos = pos;
		miningStart = field_14007.method_8510();
	}

	/** A right click on a block: opens the menu of the block entity there, such as a chest's. */
	public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
		return world.getBlockEntity(hit.method_17777()) instanceof class_3908 menu && player.method_17355(menu).isPresent() ? class_1269.field_5812 : class_1269.PASS;
	}

	/** Called every tick: breaks the block being mined once five ticks have passed. */
	public void method_14264() {
		// Every block breaks after a fixed five ticks here, while the game's mining time depends
		// on the block's hardness and the tool used.
		if (miningPos == null || field_14007.method_8510() - miningStart < 5) return;
		class_2338 pos = miningPos;
		miningPos = null;
		method_14266(pos);
	}

	public void method_21717(class_2338 pos, int sequence, String reason) {
		method_14266(pos);
	}

	public boolean method_14266(class_2338 pos) {
		class_2680 state = field_14007.method_8320(pos);
		if (state.method_26215() || !field_14007.method_30092(pos, class_7923.field_41175.get("minecraft:air").method_9564(), 3, 512)) return false;
		class_1792 item = class_7923.field_41178.method_10223(class_7923.field_41175.method_10221(state.method_26204()));
		if (item instanceof class_1747) {
			class_243 center = class_243.method_24953(pos);
			class_1542 drop = new class_1542(field_14007, center.field_1352, center.field_1351, center.field_1350, new class_1799(item));
			drop.pickupDelay = 10;
			field_14007.spawnEntity(drop);
		}
		return true;
	}
}
