// Stand-in for the game client's options (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Holds the key mappings; load() reads saved bindings ("key_<name>:<GLFW key code>" lines of options.txt) and binds them.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
	/** keyMappings */
	public final KeyMapping[] f_92059_;
	private final File file;

	public Options(File gameDirectory) {
		this.file = new File(gameDirectory, "options.txt");
		this.f_92059_ = new KeyMapping[] {
			key("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement"), key("key.left", GLFW.GLFW_KEY_A, "key.categories.movement"),
			key("key.back", GLFW.GLFW_KEY_S, "key.categories.movement"), key("key.right", GLFW.GLFW_KEY_D, "key.categories.movement"),
			key("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement"), key("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory"),
			key("key.chat", GLFW.GLFW_KEY_T, "key.categories.multiplayer"), key("key.command", GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer")};
	}

	private static KeyMapping key(String name, int code, String category) {
		return new KeyMapping(name, InputConstants.Type.KEYSYM, code, category);
	}

	/** load */
	public void m_92140_() {
		Map<String, Integer> saved = new HashMap<>();
		if (file.isFile()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					int colon = line.indexOf(':');
					if (!line.startsWith("key_") || colon < 0) continue;
					try {
						// The value is read as a GLFW key code, and a line that does not parse is
						// skipped. The game's own options.txt stores key names such as
						// key.keyboard.w instead.
						saved.put(line.substring(4, colon), Integer.parseInt(line.substring(colon + 1).trim()));
					} catch (NumberFormatException ignored) {
						// An unreadable binding keeps the mapping's current key.
					}
				}
			} catch (IOException failure) {
				throw new UncheckedIOException("cannot read " + file, failure);
			}
		}
		for (KeyMapping mapping : f_92059_) mapping.setKey(saved.getOrDefault(mapping.getName(), mapping.getKey()));
		KeyMapping.resetMapping(f_92059_);
	}
}
