// Stand-in for the game's translation table (Minecraft 1.20.1, Mojang name): not part of the product.
// English only: the en_us.json files of the namespaces loaded, later ones overriding earlier.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
	/**
	 * Starts empty, so every key maps to itself until load; the game starts with its own English
	 * table.
	 */
	private static volatile Language instance = new Language(Map.of());

	private final Map<String, String> table;

	private Language(Map<String, String> table) {
		this.table = table;
	}

	public static Language getInstance() {
		return instance;
	}

	/** Loads assets/<namespace>/lang/en_us.json of each namespace from the class path. */
	public static void load(Collection<String> namespaces) {
		Map<String, String> table = new HashMap<>();
		ClassLoader loader = Language.class.getClassLoader();
		for (String namespace : namespaces) {
			try {
				for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
					try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
						for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
							table.put(entry.getKey(), entry.getValue().getAsString());
						}
					}
				}
			} catch (IOException failure) {
				throw new UncheckedIOException("cannot read the " + namespace + " language file", failure);
			}
		}
		instance = new Language(Map.copyOf(table));
	}

	public String getOrDefault(String key) {
		return table.getOrDefault(key, key);
	}
}
