// Stand-in for the game client's 2D drawing context (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Records the boxes and text drawn (inside the current scissor) so that a run can print them.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
	/** One drawn item: a filled box, or a line of text with its box. */
	public record Drawn(boolean text, int x1, int y1, int x2, int y2, int color, String value) {
		@Override
		public String toString() {
			return text ? String.format("text %d,%d \"%s\"", x1, y1, value) : String.format("box  %d,%d-%d,%d #%08X", x1, y1, x2, y2, color);
		}
	}

	private final int width;
	private final int height;
	private final List<Drawn> drawn = new ArrayList<>();
	private final Deque<int[]> scissors = new ArrayDeque<>();

	public GuiGraphics(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public List<Drawn> drawn() {
		return drawn;
	}

	/** guiWidth */
	public int m_280182_() {
		return width;
	}

	public int guiHeight() {
		return height;
	}

	/** fill */
	public void m_280509_(int x1, int y1, int x2, int y2, int color) {
		record(new Drawn(false, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, ""));
	}

	/** drawString; returns the x where the text ends. */
	public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
		if (text == null) return 0;
		int end = x + font.m_92895_(text);
		record(new Drawn(true, x, y, end, y + font.lineHeight, color, text));
		return end + (shadow ? 1 : 0);
	}

	/** drawString of a laid-out line */
	public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		return m_280056_(font, text.text(), x, y, color, shadow);
	}

	/** enableScissor: later drawing is kept only where it meets this box (and any enclosing one). */
	public void m_280588_(int x1, int y1, int x2, int y2) {
		int[] outer = scissors.peekLast();
		scissors.addLast(outer == null ? new int[] {x1, y1, x2, y2}
			: new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])});
	}

	/** disableScissor */
	public void m_280618_() {
		if (scissors.pollLast() == null) throw new IllegalStateException("Scissor stack underflow");
	}

	/** flush: drawing is recorded at once, so nothing waits. */
	public void m_280262_() {
	}

	/** drawManaged */
	public void m_286007_(Runnable drawing) {
		drawing.run();
		m_280262_();
	}

	private void record(Drawn item) {
		int[] clip = scissors.peekLast();
		if (item.x2() <= item.x1() || item.y2() <= item.y1()) return;
		// An item that lies partly inside the scissor box is recorded whole. The game clips it to
		// the box pixel by pixel.
		if (clip != null && (item.x2() <= clip[0] || item.x1() >= clip[2] || item.y2() <= clip[1] || item.y1() >= clip[3])) return;
		drawn.add(item);
	}
}
