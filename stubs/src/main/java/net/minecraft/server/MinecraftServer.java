/*
 * Stand-in for Minecraft's MinecraftServer (its own name in intermediary): not the product. Builds an overworld, a
 * nether and an end, the player list and the command manager; runServer ticks every 50 ms on the server thread
 * until stopped, then shuts down. Work from other threads is queued with execute or submit and runs at the start
 * of the next tick. A subclass (dedicated or integrated) decides where console output goes.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1727;
import net.minecraft.class_1747;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.class_7924;

import stubs.loader.FabricEntrypoints;

public class MinecraftServer implements Executor {
	public static final class_5321<class_1937> OVERWORLD = dimension("minecraft:overworld");

	private final Path directory;
	private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
	private final class_3324 playerManager = new class_3324(this);
	private final class_3312 userCache = new class_3312();
	private final class_2170 commandManager;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final CompletableFuture<Void> stopped = new CompletableFuture<>();
	private volatile boolean running;
	private volatile Thread thread;
	private int ticks;

	/** Mods' main entrypoints run first, as the loader runs them before the game builds its server. */
	protected MinecraftServer(Path directory, class_2170.class_5364 environment) {
		FabricEntrypoints.main();
		bootstrap();
		this.directory = directory;
		for (String id : new String[] {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"}) {
			worlds.put(dimension(id), new class_3218(this, dimension(id)));
		}
		this.commandManager = new class_2170(environment, new class_7157() {
		});
	}

	/** Loads the game's classes before the server starts, as the game's bootstrap does (mixins apply as they load). */
	private static void bootstrap() {
		for (Class<?> type : List.of(class_3222.class, class_3225.class, class_1661.class, class_1542.class, class_1747.class, class_1703.class,
				class_1727.class, class_2625.class)) {
			type.getName();
		}
	}

	private static class_5321<class_1937> dimension(String id) {
		return class_5321.method_29179(class_7924.field_41223, class_2960.method_12829(id));
	}

	/** Starts the server thread. */
	public void start() {
		running = true;
		thread = new Thread(this::method_29741, "Server thread");
		thread.start();
	}

	/** Asks the server to stop and, off the server thread, waits until it has shut down. */
	public void stop() {
		running = false;
		if (Thread.currentThread() != thread) stopped.join();
	}

	public boolean isRunning() {
		return running;
	}

	protected void method_29741() {
		try {
			long next = System.nanoTime();
			while (running) {
				next += 50_000_000L;
				long deadline = next;
				method_3748(() -> System.nanoTime() < deadline);
				while (running && System.nanoTime() < next) LockSupport.parkNanos(next - System.nanoTime());
			}
		} finally {
			try {
				method_3782();
			} finally {
				stopped.complete(null);
			}
		}
	}

	/** One tick: queued work, then every world with its entities. */
	public void method_3748(BooleanSupplier shouldKeepTicking) {
		ticks++;
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		for (class_3218 world : worlds.values()) world.tick();
	}

	public void method_3782() {
		for (var player : playerManager.method_14571()) playerManager.leave(player);
	}

	@Override
	public void execute(Runnable task) {
		if (method_18854()) task.run();
		else tasks.add(task);
	}

	public <V> CompletableFuture<V> submit(Supplier<V> task) {
		CompletableFuture<V> result = new CompletableFuture<>();
		execute(() -> {
			try {
				result.complete(task.get());
			} catch (RuntimeException | Error e) {
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	public boolean method_18854() {
		return Thread.currentThread() == thread;
	}

	public int method_3780() {
		return ticks;
	}

	public class_3324 method_3760() {
		return playerManager;
	}

	public class_3312 method_3793() {
		return userCache;
	}

	public class_3218 method_3847(class_5321<class_1937> key) {
		return worlds.get(key);
	}

	public Iterable<class_3218> method_3738() {
		return worlds.values();
	}

	public Path method_27050(class_5218 path) {
		return directory.resolve(path.getRelativePath()).normalize();
	}

	public class_2170 getCommandManager() {
		return commandManager;
	}

	/** The console: permission level 4 at the overworld spawn; its output goes to onConsoleMessage. */
	public class_2168 getCommandSource() {
		return new class_2168(this::onConsoleMessage, new class_243(0, 64, 0), method_3847(OVERWORLD), 4, "Server", null, this);
	}

	protected void onConsoleMessage(class_2561 message) {
		System.out.println(message.getString());
	}
}
