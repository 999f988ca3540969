/*
 * Stand-in for Minecraft's ScreenHandler (intermediary class_1703): not the product. A menu's slots and the stack on
 * the cursor. A plain click (button 0) takes a slot's stack, puts the cursor's down, merges or swaps them; button 1
 * takes half or puts one. Slot -999 throws the cursor's stack.
 */
package net.minecraft;

public abstract class class_1703 {
	public final class_2371<class_1735> field_7761 = new class_2371<>();
	public final int field_7763;
	private final class_3917<?> type;
	private class_1799 cursor = class_1799.field_8037;

	protected class_1703(class_3917<?> type, int syncId) {
		this.type = type;
		this.field_7763 = syncId;
	}

	protected void addSlots(class_1263 inventory, int count) {
		for (int i = 0; i < count; i++) field_7761.add(new class_1735(inventory, i));
	}

	public class_3917<?> method_17358() {
		if (type == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
		return type;
	}

	public class_1799 method_34255() {
		return cursor;
	}

	/**
	 * The action type is ignored; every click acts as PICKUP.
	 */
	public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
		// Drops the whole stack for either button; Minecraft drops one item on button 1.
		if (slotIndex == -999) {
			player.method_7329(cursor, true, false);
			cursor = class_1799.field_8037;
			return;
		}
		if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
		class_1735 slot = field_7761.get(slotIndex);
		class_1799 held = slot.method_7677();
		if (cursor.method_7960()) {
			if (held.method_7960()) return;
			cursor = slot.takeStack(button == 0 ? held.method_7947() : (held.method_7947() + 1) / 2);
			slot.method_7667(player, cursor);
		} else if (slot.canInsert(cursor)) {
			if (held.method_7960() || held.method_7909() == cursor.method_7909()) {
				int moved = Math.min(button == 0 ? cursor.method_7947() : 1, class_1799.MAX_COUNT - held.method_7947());
				slot.setStack(new class_1799(cursor.method_7909(), held.method_7947() + moved));
				cursor = cursor.copy();
				cursor.setCount(cursor.method_7947() - moved);
			} else if (button == 0) {
				slot.setStack(cursor);
				cursor = held;
			}
		}
		if (cursor.method_7960()) cursor = class_1799.field_8037;
	}

	/** When the menu closes the cursor's stack goes back to the player, or is thrown when it does not fit. */
	public void onClosed(class_1657 player) {
		player.method_31548().method_7394(cursor);
		if (!cursor.method_7960()) player.method_7329(cursor, false, true);
		cursor = class_1799.field_8037;
	}
}
