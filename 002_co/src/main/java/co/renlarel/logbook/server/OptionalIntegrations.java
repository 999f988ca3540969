/*
 * Starts and stops each optional server-side evidence integration and wires a reflection-only
 * chunk-claim listener for one optional mod. install first delegates to four other integrations.
 * It then registers one proxy listener per after-event phase and stores an undo action for each in
 * a per-server cleanup list, which the two trailing integrations also receive. stop stops the four
 * delegates and then runs and drops that server's cleanup actions. The public coverage map is the
 * shared status board that every integration writes, keyed by integration name.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.ModLogTypes;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Event-driven optional evidence. Impossible actor/position metadata must remain absent; no
 * arbitrary block scan, changes guessed after the fact, or ownership-as-attribution is permitted.
 */
public final class OptionalIntegrations {
	/**
	 * Weak keys let a discarded server be collected even when stop is never called for it.
	 */
	private static final Map<MinecraftServer, List<Runnable>> CLEANUP = new java.util.WeakHashMap<>();
	/**
	 * A sorted concurrent map, so callbacks on any thread can write to it and readers see the keys
	 * in name order. Each put replaces the previous status for that key.
	 */
	public static final Map<String, String> coverage = new ConcurrentSkipListMap<>();

	public static void install(final MinecraftServer server) {
		SableEvidence.install(server);
		AE2Evidence.install(server);
		RefinedStorageEvidence.install(server);
		WaystonesEvidence.install(server);
		// The list is stored before any registration so that stop can undo whatever succeeds. It
		// is still passed to the two trailing installs when the claim API is missing.
		List<Runnable> cleanup = new ArrayList<>();
		CLEANUP.put(server, cleanup);
		try {
			ClassLoader loader = OptionalIntegrations.class.getClassLoader();
			Class<?> eventClass = Class.forName("dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent", false, loader);
			Class<?> listenerClass = Class.forName(eventClass.getName() + "$After", false, loader);
			Class<?> chunkClass = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunk", false, loader);
			Class<?> posClass = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos", false, loader);
			Class<?> teamDataClass = Class.forName("dev.ftb.mods.ftbchunks.api.ChunkTeamData", false, loader);
			Class<?> teamClass = Class.forName("dev.ftb.mods.ftbteams.api.Team", false, loader);
			Class<?> architecturyEventClass = Class.forName("dev.architectury.event.Event", false, loader);
			Method register = architecturyEventClass.getMethod("register", Object.class);
			Method unregister = architecturyEventClass.getMethod("unregister", Object.class);
			Method chunkPos = chunkClass.getMethod("getPos");
			Method teamData = chunkClass.getMethod("getTeamData");
			Method team = teamDataClass.getMethod("getTeam");
			Method teamId = teamClass.getMethod("getTeamId");
			Method x = posClass.getMethod("x"), z = posClass.getMethod("z"), dim = posClass.getMethod("dimension");
			// The result is unused. The lookup only checks that the listener has the after(source,
			// chunk) signature, so an incompatible API fails before any phase is registered.
			listenerClass.getMethod("after", class_2168.class, chunkClass);
			// Each phase gets its own proxy and its own enabled flag, so a failure switches off
			// only that phase.
			for (String fieldName : List.of("AFTER_CLAIM", "AFTER_UNCLAIM", "AFTER_LOAD", "AFTER_UNLOAD")) {
				Object phase = eventClass.getField(fieldName).get(null);
				// A one-element array lets the proxy lambda and the cleanup action share one
				// mutable flag.
				boolean[] enabled = { true };
				Object listener = Proxy.newProxyInstance(loader, new Class<?>[] { listenerClass }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class)
						return switch (method.getName()) {
						case "hashCode" -> System.identityHashCode(proxy);
						case "equals" -> proxy == args[0];
						default -> "Logbook FTB listener";
						};
					if (!enabled[0])
						return null;
					try {
						class_2168 source = (class_2168) args[0];
						// Events whose command source belongs to a different server are ignored.
						if (source.method_9211() != server)
							return null;
						if (!server.method_18854()) {
							CaptureHooks.rejected(server);
							coverage.put("ftbchunks", "degraded: callback was off game thread; skipped");
							return null;
						}
						Object pos = chunkPos.invoke(args[1]);
						String world = ((class_5321<?>) dim.invoke(pos)).method_29177().toString();
						int cx = (Integer) x.invoke(pos), cz = (Integer) z.invoke(pos);
						String owner = teamId.invoke(team.invoke(teamData.invoke(args[1]))).toString();
						// Only a class_3222 entity provides actor name, id and kind. Console or
						// other sources leave name and id empty and the kind unknown, and they are
						// labelled as such in the actor_source metadata.
						class_1297 entity = source.method_9228();
						class_3222 player = entity instanceof class_3222 serverPlayer ? serverPlayer : null;
						EvidenceRuntime runtime = IServerProxy.of(server).getEvidence();
						CaptureHooks.observed.add("ftbchunks:public_after_event");
						// The type drops the six-character "AFTER_" prefix, so AFTER_UNCLAIM
						// becomes ftbchunks.unclaim. The chunk (2, -1) is placed at x=32.0,
						// z=-16.0, and the owning team is stored only as metadata.
						if (runtime != null)
							runtime.capture(new Evidence.Capture(System.currentTimeMillis(), player == null ? "" : player.method_5845(),
									player == null ? "" : player.method_7334().getName(), player == null ? "unknown" : CaptureHooks.actorKind(player),
									"ftbchunks." + fieldName.substring(6).toLowerCase(Locale.ROOT), "completed", world, cx * 16.0,
									0, cz * 16.0, "ftbchunks:chunk", 1, "ftbchunks:public_after_event", Map.of("team_id", owner,
											"chunk_x", Integer.toString(cx), "chunk_z", Integer.toString(cz), "position_kind",
											"chunk minimum; y not applicable", "actor_source", player == null
													? "console/system/unknown; no player attribution"
													: "command source player", "ownership_is_not_attribution", "true")), false);
					} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
						CaptureHooks.rejected(server);
						// This turns off just this phase. The listener stays registered until its
						// cleanup action unregisters it.
						enabled[0] = false;
						coverage.put("ftbchunks", "degraded: " + fieldName + " disabled after " + e.getClass().getSimpleName());
						org.slf4j.LoggerFactory.getLogger("Logbook")
								.error("FTB Chunks evidence integration disabled for {}", fieldName, e);
					}
					return null;
				});
				register.invoke(phase, listener);
				cleanup.add(() -> {
					// The flag is cleared before unregistering, so the listener stops capturing
					// even if unregister throws.
					enabled[0] = false;
					try {
						unregister.invoke(phase, listener);
					} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
						org.slf4j.LoggerFactory.getLogger("Logbook").warn("FTB listener cleanup failed", e);
					}
				});
			}
			coverage.put("ftbchunks", "active: public after claim/unclaim/load/unload API; ownership is separate from actor");
		} catch (ClassNotFoundException e) {
			// Any actions added before the failure are run and removed, so the list passed to the
			// trailing installs holds only their own actions.
			cleanup.forEach(Runnable::run);
			cleanup.clear();
			coverage.put("ftbchunks", "unavailable: mod/API absent");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			cleanup.forEach(Runnable::run);
			cleanup.clear();
			coverage.put("ftbchunks", "disabled: API incompatible (" + e.getClass().getSimpleName() + ")");
			org.slf4j.LoggerFactory.getLogger("Logbook").warn("FTB Chunks evidence integration unavailable", e);
		}
		FTBTeamsEvidence.install(server, cleanup);
		CobblemonEvidence.install(server, cleanup);
	}

	/**
	 * Marks block coverage for each namespace in ModLogTypes.NAMESPACES that owns at least one id
	 * in class_7923.field_41175. The set collapses repeated namespaces, and namespaces without ids
	 * get no entry.
	 */
	public static void installedBlockTypes() {
		Set<String> installed = new HashSet<>();
		for (class_2960 id : class_7923.field_41175.method_10235())
			installed.add(id.method_12836());
		for (String namespace : ModLogTypes.NAMESPACES) {
			if (installed.contains(namespace))
				coverage.put(namespace + ":blocks",
						"available: " + namespace
								+ ".block_break / block_place via vanilla player hooks; plain block states rewindable;"
								+ " custom machine actions not inferred");
		}
	}

	/**
	 * The delegates are stopped first. Removing the entry means a second stop for the same server
	 * runs no cleanup actions.
	 */
	public static void stop(MinecraftServer server) {
		SableEvidence.stop(server);
		AE2Evidence.stop();
		RefinedStorageEvidence.stop();
		WaystonesEvidence.stop();
		var values = CLEANUP.remove(server);
		if (values != null)
			values.forEach(Runnable::run);
	}
}
