/*
 * Stand-in for Minecraft's SignBlockEntity (intermediary class_2625): not the product. Front and back text; a player's
 * edit replaces the four lines of one side.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_2625 extends class_2586 {
	private class_8242 front = blank();
	private class_8242 back = blank();

	public class_2625(class_2338 pos, class_2680 state) {
		super(pos, state);
	}

	private static class_8242 blank() {
		return new class_8242(Collections.nCopies(4, class_2561.method_43470("")));
	}

	public class_8242 method_49843(boolean front) {
		return front ? this.front : back;
	}

	/** Sets the side's lines to the messages' text (missing lines blank, extra ones dropped). */
	public void method_49836(class_1657 player, boolean front, List<?> messages) {
		// Ignores player; Minecraft refuses waxed signs and anyone but the editor.
		List<class_2561> lines = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			Object message = i < messages.size() ? messages.get(i) : "";
			lines.add(message instanceof class_2561 text ? text : class_2561.method_43470(String.valueOf(message)));
		}
		if (front) this.front = new class_8242(lines);
		else back = new class_8242(lines);
	}
}
