// Stand-in for the game client's key binding (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// A press of a bound key counts one click on each mapping bound to it; the bindings are the options' key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class KeyMapping {
	/** CATEGORY_SORT_ORDER */
	private static final Map<String, Integer> f_90812_ = new HashMap<>(Map.of("key.categories.movement", 1, "key.categories.gameplay", 2,
		"key.categories.inventory", 3, "key.categories.creative", 4, "key.categories.multiplayer", 5, "key.categories.ui", 6, "key.categories.misc", 7));
	private static final Map<Integer, List<KeyMapping>> BOUND = new HashMap<>();

	private final String name;
	private final String category;
	private int key;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
		this.name = name;
		this.category = category;
		this.key = keyCode;
	}

	/** Binds these mappings (the options' list) to their keys, replacing the earlier bindings. */
	public static synchronized void resetMapping(KeyMapping[] mappings) {
		BOUND.clear();
		for (KeyMapping mapping : mappings) BOUND.computeIfAbsent(mapping.key, key -> new ArrayList<>()).add(mapping);
	}

	/** A press of the key: one click on each mapping bound to it. */
	public static synchronized void click(int key) {
		for (KeyMapping mapping : BOUND.getOrDefault(key, List.of())) mapping.clickCount++;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	/** matches */
	public boolean m_90832_(int key, int scan) {
		// The scan code is ignored, while the game compares the scan code instead when a mapping
		// is bound to one.
		return key != GLFW.GLFW_KEY_UNKNOWN && key == this.key;
	}

	/** consumeClick */
	public boolean m_90859_() {
		synchronized (KeyMapping.class) {
			if (clickCount == 0) return false;
			clickCount--;
			return true;
		}
	}

	/** getTranslatedKeyMessage: the bound key's name. */
	public Component m_90863_() {
		return Component.m_237113_(keyName(key));
	}

	static String keyName(int key) {
		if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25) return "F" + (key - GLFW.GLFW_KEY_F1 + 1);
		if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z || key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) return String.valueOf((char) key);
		return switch (key) {
			case GLFW.GLFW_KEY_SPACE -> "Space";
			case GLFW.GLFW_KEY_SLASH -> "/";
			case GLFW.GLFW_KEY_ENTER -> "Enter";
			case GLFW.GLFW_KEY_ESCAPE -> "Escape";
			case GLFW.GLFW_KEY_TAB -> "Tab";
			case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
			case GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
			case GLFW.GLFW_KEY_UNKNOWN -> "Not bound";
			default -> "Key " + key;
		};
	}
}
