/*
 * Stand-in for Minecraft's MutableText (intermediary class_5250): not the product. Literal content, a style and
 * appended siblings; the string form is the content followed by the siblings' string forms.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
	private final String content;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_2583 style = class_2583.EMPTY;

	class_5250(String content) {
		this.content = content;
	}

	public class_5250 method_10852(class_2561 text) {
		siblings.add(text);
		return this;
	}

	public class_5250 method_27693(String text) {
		return method_10852(class_2561.method_43470(text));
	}

	public class_5250 method_27692(class_124 formatting) {
		style = style.withColor(formatting);
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> styler) {
		style = styler.apply(style);
		return this;
	}



	@Override
	public String getString() {
		StringBuilder text = new StringBuilder(content);
		for (class_2561 sibling : siblings) text.append(sibling.getString());
		return text.toString();
	}

	/** The string form with each clickable part followed by its command in parentheses, as the dedicated server prints it. */
	public String withCommands() {
		StringBuilder text = new StringBuilder(content);
		for (class_2561 sibling : siblings) text.append(sibling instanceof class_5250 part ? part.withCommands() : sibling.getString());
		return style.clickEvent == null ? text.toString() : text + "(" + style.clickEvent.value + ")";
	}

	@Override
	public String toString() {
		return getString();
	}
}
