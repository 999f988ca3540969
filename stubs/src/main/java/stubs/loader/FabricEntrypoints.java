/*
 * Stand-in for the Fabric loader's entrypoint step: not part of the product. Runs, once per JVM, the "main" (and on a
 * client the "client") entrypoints that the fabric.mod.json files on the class path declare.
 */
package stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricEntrypoints {
	private static final Set<String> RUN = new HashSet<>();

	private FabricEntrypoints() {
	}

	public static synchronized void main() {
		if (RUN.add("main")) for (Object entrypoint : create("main")) ((ModInitializer) entrypoint).onInitialize();
	}

	public static synchronized void client() {
		if (RUN.add("client")) for (Object entrypoint : create("client")) ((ClientModInitializer) entrypoint).onInitializeClient();
	}

	private static List<Object> create(String key) {
		List<Object> created = new ArrayList<>();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
				JsonObject mod;
				try (InputStream input = url.openStream()) {
					mod = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				}
				JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
				if (entrypoints == null || !entrypoints.has(key)) continue;
				for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
					// Only a plain class name is handled as a value, instantiated through its
					// declared no-argument constructor, and an object entry's "adapter" is
					// ignored, whereas Fabric Loader also accepts Class::member values and other
					// language adapters.
					String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
					created.add(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("cannot run the " + key + " entrypoints", e);
		}
		return created;
	}
}
