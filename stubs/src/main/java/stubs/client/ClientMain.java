/*
 * Stand-in for the game client's start (Minecraft 1.20.1 with Forge): not part of the product. Loads the Forge mods on
 * the class path (the loader agent applies their mixins), fires overlay registration, loads the options and the
 * language, starts an integrated server with the server mods and joins it as an operator, then reads console lines
 * from standard input; after each line that does something the game ticks once (50 ms).
 *
 *   key [ctrl+|shift+]<key>    presses and releases a key: F1-F12, enter, escape, tab, backspace, up, down, left,
 *                              right, pageup, pagedown, home, end, or a letter or digit
 *   button <label>             clicks the text drawn on the open screen that reads (else holds) the label
 *   click <x> <y>              clicks the open screen at that point (GUI coordinates, as the screen print gives them)
 *   type <text>                types the text into the focused field
 *   scroll <notches> [label]   turns the wheel (up is positive) over the label, else where the mouse is
 *   tick [n]                   lets n ticks pass (default 1)
 *   size <width> <height>      resizes the window to a GUI of that size
 *   screen / hud / world       prints the text the open screen or the HUD drew, or what the last world render drew
 *   boxes                      prints the boxes the open screen drew (e.g. map markers, for click)
 *   clipboard                  prints what was copied to the clipboard
 *   stop                       leaves the world and quits
 * Any other line goes to the integrated server as a dedicated server's console line (e.g. "break Dev 0 63 0").
 */
package stubs.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public class ClientMain {
	public static final String PLAYER = "Dev";

	public final Minecraft minecraft;
	public final IntegratedServer server;
	private final class_3222 player;
	private long clock;

	/** Starts the client with its game directory and joins a world of the integrated server kept under saves/world. */
	public ClientMain(File gameDirectory) {
		minecraft = new Minecraft(gameDirectory, 640, 360);
		minecraft.timeSource = () -> clock;
		List<String> namespaces = new ArrayList<>(List.of("minecraft"));
		for (Class<?> modClass : modClasses()) {
			FMLJavaModLoadingContext context = FMLJavaModLoadingContext.construct(modClass);
			context.getModEventBus().post(new RegisterGuiOverlaysEvent(context.modId(), minecraft.gui.overlays()));
			namespaces.add(context.modId());
			System.out.println("Loaded mod " + context.modId() + " (" + modClass.getName() + ")");
		}
		minecraft.options.m_92140_();
		Language.load(namespaces);
		Language language = Language.getInstance();
		for (KeyMapping key : minecraft.options.f_92059_) {
			System.out.println("Key " + language.getOrDefault(key.getName()) + " (" + language.getOrDefault(key.getCategory()) + "): " + key.m_90863_().getString());
		}
		server = new IntegratedServer(gameDirectory.toPath().resolve("saves").resolve("world"), "world");
		server.start();
		player = server.submit(() -> server.method_3760().join(PLAYER, 4)).join();
		// The connection: commands go to the server thread as the player; what the player receives comes back as system chat.
		ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(packet -> server.execute(() ->
			server.getCommandManager().execute(player.method_5671(), ((ServerboundChatCommandPacket) packet).command()))));
		player.setMessageListener((message, overlay) -> listener.m_213990_(new ClientboundSystemChatPacket(Component.m_237113_(message.getString()), overlay)));
		// The server's moves of the player (a teleport) reach the client as the game's position and respawn packets do.
		player.setMoveListener(changedWorld -> {
			if (changedWorld) listener.handleRespawn(ResourceKey.create(Level.DIMENSION, ResourceLocation.m_135820_(player.method_51469().method_27983().method_29177().toString())));
			listener.handleMovePlayer(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
		});
		minecraft.setSingleplayerServer(server);
		listener.handleLogin(ResourceKey.create(Level.DIMENSION, ResourceLocation.m_135820_(player.method_51469().method_27983().method_29177().toString())));
		listener.handlePermissionLevel(4);
		class_2168 source = player.method_5671();
		List<String> commands = new ArrayList<>();
		for (CommandNode<class_2168> node : server.getCommandManager().getDispatcher().getRoot().getChildren()) if (node.canUse(source)) commands.add(node.getName());
		listener.handleCommands(commands);
		System.out.println(PLAYER + " joined the integrated server's world as an operator");
		tick();
	}

	public static void main(String[] args) throws IOException {
		ClientMain client = new ClientMain(new File("."));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
			try {
				if (!line.isBlank()) client.handle(line.trim());
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
				System.out.println(line.trim().split("\\s+")[0] + ": " + (e.getMessage() == null ? "missing arguments; see the README" : e.getMessage()));
			}
		}
		client.stop();
		System.exit(0);
	}

	/** Runs one console line on the client thread. */
	public void handle(String line) {
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "key" -> {
				String[] parts = rest.toLowerCase(Locale.ROOT).split("\\+");
				int modifiers = 0;
				for (int i = 0; i < parts.length - 1; i++) modifiers |= parts[i].equals("ctrl") ? GLFW.GLFW_MOD_CONTROL : parts[i].equals("shift") ? GLFW.GLFW_MOD_SHIFT : 0;
				int key = key(parts[parts.length - 1]);
				minecraft.f_91068_.m_90893_(0L, key, 0, GLFW.GLFW_PRESS, modifiers);
				minecraft.f_91068_.m_90893_(0L, key, 0, GLFW.GLFW_RELEASE, modifiers);
			}
			case "button" -> {
				GuiGraphics.Drawn label = find(rest);
				minecraft.mouseHandler.click((label.x1() + label.x2()) / 2.0, (label.y1() + label.y2()) / 2.0, 0);
			}
			case "click" -> {
				String[] at = rest.split("\\s+");
				minecraft.mouseHandler.click(Double.parseDouble(at[0]), Double.parseDouble(at[1]), 0);
			}
			case "boxes" -> {
				for (GuiGraphics.Drawn drawn : minecraft.lastScreen().drawn()) if (!drawn.text()) System.out.println(drawn);
				return;
			}
			case "clipboard" -> {
				System.out.println("clipboard: " + minecraft.f_91068_.getClipboard());
				return;
			}
			case "type" -> rest.codePoints().forEach(codePoint -> minecraft.f_91068_.charTyped(0L, codePoint, 0));
			case "scroll" -> {
				String[] scroll = rest.split("\\s+", 2);
				GuiGraphics.Drawn over = scroll.length > 1 ? find(scroll[1]) : null;
				minecraft.mouseHandler.scroll(over == null ? minecraft.mouseHandler.xpos() : (over.x1() + over.x2()) / 2.0,
					over == null ? minecraft.mouseHandler.ypos() : (over.y1() + over.y2()) / 2.0, Double.parseDouble(scroll[0]));
			}
			case "size" -> {
				String[] size = rest.split("\\s+");
				minecraft.resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			}
			case "tick" -> {
				for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) tick();
				return;
			}
			case "screen" -> {
				System.out.println("screen: " + (minecraft.f_91080_ == null ? "none" : minecraft.f_91080_.getClass().getSimpleName() + " \"" + minecraft.f_91080_.getTitle().getString() + "\""));
				print(minecraft.lastScreen());
				return;
			}
			case "hud" -> {
				print(minecraft.lastHud());
				return;
			}
			case "world" -> {
				for (String drawn : minecraft.m_91269_().m_110104_().drawn()) System.out.println("world: " + drawn);
				return;
			}
			default -> {
				server.submit(() -> {
					server.handle(line);
					return null;
				}).join();
				minecraft.m_91403_().handleMovePlayer(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
			}
		}
		tick();
	}

	/** One tick of game time: 50 ms pass (the server answers meanwhile), then a frame runs that tick and draws. */
	public void tick() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		clock += 50;
		minecraft.m_91383_(true);
	}

	public void stop() {
		minecraft.m_91399_();
		server.stop();
	}

	private static void print(GuiGraphics drawing) {
		if (drawing == null) return;
		for (GuiGraphics.Drawn drawn : drawing.drawn()) if (drawn.text()) System.out.println(drawn);
	}

	/** The text on the open screen that reads the label, else the first that holds it. */
	private GuiGraphics.Drawn find(String label) {
		List<GuiGraphics.Drawn> texts = minecraft.lastScreen() == null ? List.of() : minecraft.lastScreen().drawn().stream().filter(GuiGraphics.Drawn::text).toList();
		return texts.stream().filter(drawn -> drawn.value().equals(label)).findFirst()
			.or(() -> texts.stream().filter(drawn -> drawn.value().contains(label)).findFirst())
			.orElseThrow(() -> new IllegalArgumentException("no \"" + label + "\" on the screen"));
	}

	private static int key(String name) {
		if (name.matches("f\\d+")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
		if (name.matches("[a-z0-9]")) return Character.toUpperCase(name.charAt(0));
		return switch (name) {
			case "enter" -> GLFW.GLFW_KEY_ENTER;
			case "escape" -> GLFW.GLFW_KEY_ESCAPE;
			case "tab" -> GLFW.GLFW_KEY_TAB;
			case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
			case "up" -> GLFW.GLFW_KEY_UP;
			case "down" -> GLFW.GLFW_KEY_DOWN;
			case "left" -> GLFW.GLFW_KEY_LEFT;
			case "right" -> GLFW.GLFW_KEY_RIGHT;
			case "pageup" -> GLFW.GLFW_KEY_PAGE_UP;
			case "pagedown" -> GLFW.GLFW_KEY_PAGE_DOWN;
			case "home" -> GLFW.GLFW_KEY_HOME;
			case "end" -> GLFW.GLFW_KEY_END;
			default -> throw new IllegalArgumentException("no key " + name);
		};
	}

	/** The @Mod classes of the Forge mods on the class path (each beside a META-INF/mods.toml), found as the loader scans. */
	private static List<Class<?>> modClasses() {
		List<Class<?>> found = new ArrayList<>();
		String mod = Type.getDescriptor(Mod.class);
		try {
			for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
				Path root = url.getProtocol().equals("jar")
					? FileSystems.newFileSystem(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())).getPath("/")
					: Path.of(url.toURI()).getParent().getParent();
				try (Stream<Path> files = Files.walk(root)) {
					for (Path file : files.filter(file -> file.toString().endsWith(".class")).toList()) {
						ClassNode node = new ClassNode();
						new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
						if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(annotation -> annotation.desc.equals(mod))) {
							found.add(Class.forName(node.name.replace('/', '.')));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot scan the mods", e);
		} catch (URISyntaxException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot scan the mods", e);
		}
		return found;
	}
}
