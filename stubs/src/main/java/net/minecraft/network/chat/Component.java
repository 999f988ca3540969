// Stand-in for the game's chat component (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Plain text only.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
	/** literal */
	static MutableComponent m_237113_(String text) {
		return new MutableComponent(text);
	}

	/** empty */
	static MutableComponent m_237119_() {
		return new MutableComponent("");
	}

	/** getVisualOrderText */
	default FormattedCharSequence m_7532_() {
		String text = getString();
		return () -> text;
	}
}
