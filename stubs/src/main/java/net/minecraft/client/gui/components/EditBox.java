// Stand-in for the game client's text field (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// One line of text with a cursor; every change is handed to the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private int cursor;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	/** setValue: cut to the maximum length. */
	public void m_94144_(String text) {
		change(text.length() > maxLength ? text.substring(0, maxLength) : text, Math.min(text.length(), maxLength));
	}

	/** getValue */
	public String m_94155_() {
		return value;
	}

	/** setResponder */
	public void m_94151_(Consumer<String> responder) {
		this.responder = responder;
	}

	/** setMaxLength */
	public void m_94199_(int length) {
		maxLength = length;
		if (value.length() > length) change(value.substring(0, length), Math.min(cursor, length));
	}

	private void change(String text, int at) {
		boolean changed = !text.equals(value);
		value = text;
		cursor = at;
		// The game's field calls the responder on every set value, even an unchanged one; this
		// stub calls it only on a change.
		if (changed && responder != null) responder.accept(text);
	}

	@Override
	public boolean m_5534_(char character, int modifiers) {
		if (!f_93623_ || !m_93696_() || character < ' ' || character == 127 || value.length() >= maxLength) return false;
		change(value.substring(0, cursor) + character + value.substring(cursor), cursor + 1);
		return true;
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		if (!f_93623_ || !m_93696_()) return false;
		switch (key) {
			case GLFW.GLFW_KEY_BACKSPACE -> {
				if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
			}
			case GLFW.GLFW_KEY_DELETE -> {
				if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
			}
			case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
			case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
			case GLFW.GLFW_KEY_HOME -> cursor = 0;
			case GLFW.GLFW_KEY_END -> cursor = value.length();
			default -> {
				return false;
			}
		}
		return true;
	}

	/** renderWidget: the box, the text that fits, and the cursor while focused. */
	@Override
	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
		graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + m_5711_() - 1, m_252907_() + m_93694_() - 1, 0xFF000000);
		// The cursor mark always follows the text and never blinks, unlike the game's field, which
		// draws it at the cursor and scrolls long text.
		String shown = font.m_92834_(value + (m_93696_() ? "_" : ""), m_5711_() - 8);
		graphics.m_280056_(font, shown, m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, f_93623_ ? 0xFFE0E0E0 : 0xFF707070, true);
	}
}
