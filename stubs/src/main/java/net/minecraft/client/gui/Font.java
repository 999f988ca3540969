// Stand-in for the game client's font (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Measures plainly: a space is 4 pixels wide, every other character 6; a line is 9 pixels high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
	public final int lineHeight = 9;

	private static int width(int codePoint) {
		return codePoint == ' ' ? 4 : 6;
	}

	/** width */
	public int m_92895_(String text) {
		return text == null ? 0 : text.codePoints().map(Font::width).sum();
	}

	/** plainSubstrByWidth: the longest start of the text that fits in the width. */
	public String m_92834_(String text, int maxWidth) {
		int used = 0, end = 0;
		while (end < text.length()) {
			int codePoint = text.codePointAt(end);
			if (used + width(codePoint) > maxWidth) break;
			used += width(codePoint);
			end += Character.charCount(codePoint);
		}
		return text.substring(0, end);
	}

	/** split: wraps at spaces (and inside words longer than a line) so each line fits in the width. */
	public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String rest = paragraph;
			do {
				String line = m_92834_(rest, maxWidth);
				if (line.length() < rest.length()) {
					int space = line.lastIndexOf(' ');
					if (space > 0) line = line.substring(0, space);
					else if (line.isEmpty()) line = rest.substring(0, Character.charCount(rest.codePointAt(0)));
				}
				String done = line;
				lines.add(() -> done);
				rest = rest.substring(line.length()).stripLeading();
			} while (!rest.isEmpty());
		}
		return lines;
	}

	/** drawInBatch: text placed in the world, handed to the buffers that record what was drawn. */
	public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		if (buffers instanceof MultiBufferSource.BufferSource source) source.drawText(text, pose.transformPosition(new Vector3f(x, y, 0F)), color);
		return (int) x + m_92895_(text) + (shadow ? 1 : 0);
	}

	public enum DisplayMode {
		NORMAL
	}
}
