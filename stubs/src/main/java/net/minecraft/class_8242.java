/*
 * Stand-in for Minecraft's SignText (intermediary class_8242): not the product. The four lines of one sign side.
 */
package net.minecraft;

import java.util.List;

public final class class_8242 {
	private final List<class_2561> lines;

	class_8242(List<class_2561> lines) {
		this.lines = List.copyOf(lines);
	}

	public class_2561 method_49859(int line, boolean filtered) {
		// The filtered flag is ignored, while the game's sign text returns the filtered lines when
		// it is true.
		return lines.get(line);
	}
}
