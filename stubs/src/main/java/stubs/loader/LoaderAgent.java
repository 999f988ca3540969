/*
 * Stand-in for the mod loader's mixin step (Fabric Loader / Forge's mixin bootstrap): not part of the product.
 * A Java agent that finds the mixin configs declared by the mods on the class path and applies them as classes load.
 */
package stubs.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class LoaderAgent {
	private static final Pattern MODS_TOML_CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");
	private static final String[] SKIPPED = {
		"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
		"com/google/", "org/slf4j/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "kotlin/", "stubs/loader/"
	};

	private static volatile IMixinTransformer transformer;

	private LoaderAgent() {
	}

	public static void premain(String arguments, Instrumentation instrumentation) {
		System.setProperty("mixin.service", StandInMixinService.class.getName());
		System.setProperty("mixin.bootstrapService", StandInMixinBootstrap.class.getName());
		MixinBootstrap.init();
		for (String config : configs()) Mixins.addConfiguration(config);
		try {
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot move the mixin environment to its default phase", e);
		}
		transformer = StandInMixinService.factory().createTransformer();
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (name == null || redefined != null || skipped(name)) return null;
				try {
					String binary = name.replace('/', '.');
					byte[] result = transformer.transformClassBytes(binary, binary, bytes);
					return result == bytes ? null : result;
				} catch (Throwable failure) {
					System.err.println("[loader] mixin transform of " + name + " failed: " + failure);
					failure.printStackTrace();
					return null;
				}
			}
		});
	}

	private static boolean skipped(String name) {
		for (String prefix : SKIPPED) if (name.startsWith(prefix)) return true;
		return false;
	}

	/** The mixin configs that the mods on the class path declare: fabric.mod.json "mixins" and mods.toml [[mixins]]. */
	static List<String> configs() {
		Set<String> configs = new LinkedHashSet<>();
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		for (URL url : resources(loader, "fabric.mod.json")) {
			JsonObject mod = JsonParser.parseString(read(url)).getAsJsonObject();
			if (!mod.has("mixins")) continue;
			for (JsonElement entry : mod.getAsJsonArray("mixins")) {
				// Only "config" is read from an object entry and its "environment" is ignored, so
				// the config is added on either side, whereas Fabric Loader leaves out a config
				// whose environment is not the running one.
				configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
			}
		}
		for (URL url : resources(loader, "META-INF/mods.toml")) {
			for (String line : read(url).split("\n")) {
				Matcher matcher = MODS_TOML_CONFIG.matcher(line);
				if (matcher.find()) configs.add(matcher.group(1));
			}
		}
		return new ArrayList<>(configs);
	}

	private static List<URL> resources(ClassLoader loader, String name) {
		try {
			return Collections.list(loader.getResources(name));
		} catch (IOException e) {
			throw new IllegalStateException("cannot list " + name, e);
		}
	}

	private static String read(URL url) {
		try (InputStream input = url.openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			StringBuilder text = new StringBuilder();
			for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
			return text.toString();
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + url, e);
		}
	}
}
