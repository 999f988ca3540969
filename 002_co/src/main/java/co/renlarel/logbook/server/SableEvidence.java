/*
 * Connects the logbook to the Sable ship API entirely through reflection, so this class loads
 * whether or not that API is present. install resolves the API into the shared Api handles and
 * opens a per-server Session. tick, called repeatedly with the server, attaches an observer proxy
 * to each world's container, tracks ships and samples their poses. The observer, assembly and
 * blockChanged turn events into Evidence captures. location, blockTarget, ship, revision, teleport
 * and the remaining helpers serve lookup and rewind callers; they read the static api and so
 * depend on install having run.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.RewindPlan;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Reflective adapter for Sable ship lifecycle, pose and plot-coordinate evidence. */
public final class SableEvidence {
	/**
	 * Null when Sable classes are missing or a reflective lookup failed; most entry points check
	 * it, together with present, before using the API.
	 */
	private static Api api;
	/**
	 * True once the probe class was found, even if building Api then failed; with api null this
	 * lets location and blockTarget throw for an incompatible install while passing positions
	 * through when Sable is absent.
	 */
	private static boolean present;
	/**
	 * Keyed by server identity; stop removes the entry, and each event path looks its session up
	 * again, so calls after stop find nothing and return.
	 */
	private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>(); // Logbook: per-server session.

	/**
	 * Per-server capture state: active turns false on stop or on the first failure and then
	 * silences tick, observer callbacks and hooks; ticks counts tick calls and drives both the
	 * 20-tick world scan and the per-ship sampling interval; containers records worlds that
	 * already have an observer.
	 */
	private static final class Session {
		boolean active = true;
		int cursor;
		int ticks;
		final Map<class_3218, Object> containers = new IdentityHashMap<>();
		/**
		 * Insertion-ordered so tick can use it as a rotating queue, moving each sampled head entry
		 * to the tail.
		 */
		final LinkedHashMap<UUID, Tracked> ships = new LinkedHashMap<>();
	}
	/**
	 * revision starts as a random UUID and is replaced on assembly or block changes, so evidence
	 * carrying an older ship_revision can be told apart; lastPose holds a pose() string; sampled
	 * is the ticks value of the last sample, starting at 0.
	 */
	private static final class Tracked { final Object ship; final class_3218 world; String revision = UUID.randomUUID().toString(); String lastPose; long sampled; Tracked(Object s, class_3218 w){ship=s; world=w;} }

	private static final class Api {
		final Class<?> container, sub, serverSub, observer, plot, pose, poseView, systemType, pipelineType, body;
		final Call containerOf, all, lookup, addObserver, getPlot, inBounds;
		final Method plotShip, plotOf, contains, chunk, toLocal, id, logicalPose, removed, world, bounds, actors, updateBounds, updateLastPose, updatePreviousBounds, position, orientation, scale, transform, system, paused, pipeline, teleport, reset;
		/**
		 * Each lookup throws ReflectiveOperationException when a class or exact signature is
		 * missing, which install reports as disabled, or as unavailable for a missing class.
		 */
		Api() throws ReflectiveOperationException {
			container = type("api.sublevel.SubLevelContainer"); sub = type("sublevel.SubLevel"); serverSub = type("sublevel.ServerSubLevel");
			observer = type("api.sublevel.SubLevelObserver"); plot = type("sublevel.plot.LevelPlot"); pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3d"); poseView = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
			// Container methods are bound as method handles through Call: getContainer is static
			// and takes the world, the others are virtual on a container.
			containerOf = new Call(container, "getContainer", container, true, class_1937.class); all = new Call(container, "getAllSubLevels", List.class, false);
			lookup = new Call(container, "getSubLevel", sub, false, UUID.class); addObserver = new Call(container, "addObserver", void.class, false, observer);
			getPlot = new Call(container, "getPlot", plot, false, int.class, int.class); inBounds = new Call(container, "inBounds", boolean.class, false, int.class, int.class);
			plotShip = plot.getMethod("getSubLevel"); plotOf = sub.getMethod("getPlot"); contains = plot.getMethod("contains", double.class, double.class);
			chunk = plot.getMethod("getChunk", class_1923.class); toLocal = plot.getMethod("toLocal", class_1923.class); id = sub.getMethod("getUniqueId");
			logicalPose = sub.getMethod("logicalPose"); removed = sub.getMethod("isRemoved"); world = sub.getMethod("getLevel"); bounds = sub.getMethod("boundingBox");
			actors = plot.getMethod("getBlockEntityActors"); updateBounds = sub.getMethod("updateBoundingBox"); updateLastPose = sub.getMethod("updateLastPose"); updatePreviousBounds = sub.getMethod("forceUpdateGlobalBounds"); position = pose.getMethod("position");
			orientation = pose.getMethod("orientation"); scale = pose.getMethod("scale"); transform = pose.getMethod("transformPosition", class_243.class);
			systemType = type("sublevel.system.SubLevelPhysicsSystem"); pipelineType = type("api.physics.PhysicsPipeline"); body = type("api.physics.PhysicsPipelineBody");
			system = systemType.getMethod("get", class_1937.class); paused = systemType.getMethod("getPaused"); pipeline = systemType.getMethod("getPipeline"); teleport = pipelineType.getMethod("teleport", body, Vector3dc.class, Quaterniondc.class); reset = pipelineType.getMethod("resetVelocity", body);
		}
		/**
		 * Loads without initialising, using this class's loader, so a probe runs no Sable static
		 * initialisers.
		 */
		private static Class<?> type(String name) throws ClassNotFoundException { return Class.forName("dev.ryanhcode.sable." + name, false, SableEvidence.class.getClassLoader()); }
	}
	private static final class Call {
		final MethodHandle handle; final boolean isStatic;
		/**
		 * The public lookup resolves only public members, and return and argument types must match
		 * exactly or findStatic or findVirtual throws.
		 */
		Call(Class<?> owner, String name, Class<?> returns, boolean isStatic, Class<?>... args) throws ReflectiveOperationException {
			this.isStatic = isStatic;
			MethodType signature = MethodType.methodType(returns, args);
			this.handle = isStatic ? MethodHandles.publicLookup().findStatic(owner, name, signature)
					: MethodHandles.publicLookup().findVirtual(owner, name, signature);
		}
		Object invoke(Object receiver, Object... args) throws ReflectiveOperationException {
			// For virtual handles the receiver becomes the first argument; for static ones it is
			// ignored, which is why callers pass null.
			List<Object> values = new ArrayList<>(args.length + 1); if (!isStatic) values.add(receiver); Collections.addAll(values, args);
			try { return handle.invokeWithArguments(values); }
			catch (Throwable error) { if (error instanceof Error vm) throw vm; throw new InvocationTargetException(error); }
		}
	}

	/**
	 * Resets present, probes one class, and only then builds Api; any ClassNotFoundException
	 * reports unavailable, other failures report disabled with the exception type, and in both
	 * cases api is null and no session is created.
	 */
	public static void install(MinecraftServer server) {
		present = false;
		try { Api.type("sublevel.SubLevel"); present = true; api = new Api(); SESSIONS.put(server, new Session());
			OptionalIntegrations.coverage.put("sable", "available: awaiting server worlds; ship lifecycle, sampled poses and plot changes"); }
		catch (ClassNotFoundException missing) { api = null; OptionalIntegrations.coverage.put("sable", "unavailable: mod/API absent"); }
		catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) { api = null; OptionalIntegrations.coverage.put("sable", "disabled: API incompatible (" + incompatible.getClass().getSimpleName() + ")"); }
	}

	/**
	 * The removed session is marked inactive because observer proxies still registered on
	 * containers hold it and must ignore later callbacks.
	 */
	public static void stop(MinecraftServer server) { Session s = SESSIONS.remove(server); if (s != null) { s.active = false; s.ships.clear(); s.containers.clear(); } }

	public static void tick(MinecraftServer server) {
		Session s = SESSIONS.get(server); if (s == null || !s.active) return;
		try {
			// The post-increment runs the scan on the first call and every 20th after, at ticks 0,
			// 20, 40; worlds already observed are skipped, so each gets one observer.
			if (s.ticks++ % 20 == 0) for (class_3218 world : server.method_3738()) {
				if (s.containers.containsKey(world)) continue;
				// More than 32 observed worlds, or too many ships below, throws into the catch,
				// which disables the whole session instead of capturing partially.
				if (s.containers.size() >= 32) throw new IllegalStateException("Sable world budget exceeded");
				Object container = api.containerOf.invoke(null, world); if (container == null) continue;
				// The proxy closes over this session, world and server and stays registered after
				// stop, so its active check is what silences it.
				Object listener = Proxy.newProxyInstance(api.observer.getClassLoader(), new Class<?>[] { api.observer }, (proxy, method, args) -> {
					// Object methods are answered by identity so the container can store and
					// compare the observer without reaching the event logic.
					if (method.getDeclaringClass() == Object.class) return switch (method.getName()) { case "hashCode" -> System.identityHashCode(proxy); case "equals" -> proxy == args[0]; default -> "Logbook Sable observer"; };
					if (!s.active) return null;
					// Callbacks arriving while server.method_18854() is false are reported to
					// CaptureHooks.rejected and dropped without touching session state.
					if (!server.method_18854()) { CaptureHooks.rejected(server); return null; }
					try {
						if (method.getName().equals("onSubLevelAdded")) track(s, world, args[0], "sable.ship_add");
						// Only tracked ships produce evidence; a second argument printing as
						// UNLOADED gives ship_unload, anything else ship_remove, with its text
						// kept as the reason.
						if (method.getName().equals("onSubLevelRemoved")) { UUID removed = (UUID) api.id.invoke(args[0]); Tracked tracked = s.ships.remove(removed); if (tracked != null) emit(tracked, "UNLOADED".equals(String.valueOf(args[1])) ? "sable.ship_unload" : "sable.ship_remove", Map.of("reason", String.valueOf(args[1]))); }
					} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) { degrade(server, s, failure); }
					return null;
				});
				api.addObserver.invoke(container, listener); s.containers.put(world, container);
				List<?> ships = (List<?>) api.all.invoke(container);
				// Checked before tracking so an oversized world fails as a whole; e.g. 200 tracked
				// plus 60 listed is 260, over 256.
				if (ships.size() + s.ships.size() > 256) throw new IllegalStateException("Sable ship budget exceeded");
				for (Object ship : ships) track(s, world, ship, "sable.ship_loaded");
				OptionalIntegrations.coverage.put("sable", "active: lifecycle/plot notifications; up to 4 ship samples/tick, each no more than once/second; no inferred pilot");
			}
			// Samples at most four ships per call, round-robin: the head is removed and
			// re-inserted at the tail, so with six ships one call visits A to D and the next E, F,
			// A, B.
			for (int i = 0, count = Math.min(4, s.ships.size()); i < count; i++) {
				UUID next = s.ships.keySet().iterator().next(); Tracked tracked = s.ships.remove(next); s.ships.put(next, tracked);
				// A ship sampled under 20 ticks ago is skipped but still rotated; sampled at tick
				// 40, it is next eligible at tick 60.
				if (s.ticks - tracked.sampled < 20L) continue;
				tracked.sampled = s.ticks; String pose = pose(tracked.ship);
				// Emits only when the pose string differs; track already set lastPose, so an
				// unmoved ship stays silent.
				if (tracked.lastPose != null && !tracked.lastPose.equals(pose)) emit(tracked, "sable.ship_move", Map.of("pose_before", tracked.lastPose, "pose_after", pose, "sampling", "changed pose; at least 20 ticks between samples"));
				tracked.lastPose = pose;
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) { degrade(server, s, failure); }
	}

	/**
	 * Disabling lasts for this server until install runs again; observers stay attached but return
	 * early.
	 */
	private static void degrade(MinecraftServer server, Session session, Throwable error) {
		session.active = false; CaptureHooks.failure(server, "sable", error);
		OptionalIntegrations.coverage.put("sable", "disabled after capture/API failure; restart after resolving compatibility");
	}

	/**
	 * Objects not of the server sub-level type are ignored; re-tracking a UUID replaces its entry,
	 * giving a new revision and a sample time of 0.
	 */
	private static void track(Session s, class_3218 world, Object ship, String action) throws ReflectiveOperationException {
		if (!api.serverSub.isInstance(ship)) return;
		if (s.ships.size() >= 256) throw new IllegalStateException("Sable ship budget exceeded");
		Tracked tracked = new Tracked(ship, world); s.ships.put((UUID) api.id.invoke(ship), tracked); tracked.lastPose = pose(ship);
		emit(tracked, action, Map.of("pose_after", tracked.lastPose, "meaning", "Container membership notification; not proof of player assembly"));
	}
	/**
	 * Metadata is extra followed by ship id, current revision and actor_source, in the order
	 * LinkedHashMap keeps; with no evidence runtime the event is dropped and no observed marker is
	 * added.
	 */
	private static void emit(Tracked tracked, String action, Map<String, String> extra) throws ReflectiveOperationException {
		Object pose = api.logicalPose.invoke(tracked.ship); Vector3dc p = (Vector3dc) api.position.invoke(pose); Map<String, String> meta = new LinkedHashMap<>(extra);
		meta.put("sable_ship", api.id.invoke(tracked.ship).toString()); meta.put("ship_revision", tracked.revision); meta.put("actor_source", "unknown; physics/API does not identify an initiator");
		EvidenceRuntime evidence = IServerProxy.of(tracked.world.method_8503()).getEvidence(); if (evidence == null) return;
		// The recorded position is the pose origin, and the subject is "sable:" plus the ship
		// UUID.
		evidence.capture(new Evidence.Capture(System.currentTimeMillis(), "", "", "unknown", action, "observed", tracked.world.method_27983().method_29177().toString(), p.x(), p.y(), p.z(), "sable:" + api.id.invoke(tracked.ship), 1L, "sable:sub_level_observer", meta), false);
		CaptureHooks.observed.add("sable:sub_level_observer");
	}
	/**
	 * Serialises the logical pose as seven comma-joined doubles, position x, y, z then orientation
	 * x, y, z, w, e.g. "1.0,64.0,2.5,0.0,0.0,0.0,1.0"; tick compares these strings exactly.
	 */
	public static String pose(Object ship) throws ReflectiveOperationException { Object pose = api.logicalPose.invoke(ship); Vector3dc p = (Vector3dc) api.position.invoke(pose); Quaterniondc q = (Quaterniondc) api.orientation.invoke(pose); return p.x() + "," + p.y() + "," + p.z() + "," + q.x() + "," + q.y() + "," + q.z() + "," + q.w(); }

	/** Records a ship assembly or disassembly reported by the Aeronautics/Simulated helper. */
	public static void assembly(class_1937 level, Object assemblyResult, boolean assembled) {
		// Returns when the API is not loaded or level is not a class_3218.
		if (api == null || !(level instanceof class_3218 world)) return;
		if (!world.method_8503().method_18854()) { CaptureHooks.rejected(world.method_8503()); return; }
		// Failures here are reported through CaptureHooks.failure but, unlike blockChanged, leave
		// the session active.
		try {
			// On assembly the ship comes from the result's subLevel(); on disassembly the result
			// itself is taken as the ship.
			Object ship = assembled ? assemblyResult.getClass().getMethod("subLevel").invoke(assemblyResult) : assemblyResult;
			Session s = SESSIONS.get(world.method_8503()); if (s == null || !s.active) return; Tracked tracked = s.ships.get((UUID) api.id.invoke(ship)); if (tracked == null) return;
			// A new revision means revision() no longer matches evidence recorded before this
			// structural change; untracked ships never get here.
			tracked.revision = UUID.randomUUID().toString(); tracked.lastPose = pose(ship);
			emit(tracked, assembled ? "simulated.ship_assemble" : "simulated.ship_disassemble", Map.of("pose_after", tracked.lastPose, "meaning", assembled ? "Assembly helper returned a sub-level" : "Disassembly helper returned; not a complete structure snapshot"));
			CaptureHooks.observed.add("simulated:assembly_helper");
			OptionalIntegrations.coverage.put("simulated:assembly", "observed: Aeronautics/Simulated assembly helper returned; no initiator supplied; lifecycle reconstruction unsupported");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) { CaptureHooks.failure(world, "simulated:assembly_helper", failure); }
	}

	/** Records the new state of a block inside a Sable plot, in world coordinates. */
	public static void blockChanged(Object plot, class_2338 pos, class_2680 state) {
		// world stays null until the ship's level is known, so an earlier failure is reported
		// without a world and disables no session.
		if (api == null) return; class_3218 world = null;
		try {
			// The plot's owning ship supplies the level; a level that is not a class_3218 ends the
			// call silently.
			Object ship = api.plotShip.invoke(plot); Object level = api.world.invoke(ship); if (!(level instanceof class_3218 serverWorld)) return; world = serverWorld;
			if (!serverWorld.method_8503().method_18854()) { CaptureHooks.rejected(serverWorld.method_8503()); return; }
			Session s = SESSIONS.get(serverWorld.method_8503()); if (s == null || !s.active) return; Tracked tracked = s.ships.get((UUID) api.id.invoke(ship)); if (tracked == null) return;
			tracked.revision = UUID.randomUUID().toString(); tracked.lastPose = pose(ship);
			// The plot block position is converted to its centre vector and transformed by the
			// ship's pose, giving world coordinates; the plot position is kept in metadata.
			class_243 global = (class_243) api.transform.invoke(api.logicalPose.invoke(ship), class_243.method_24953(pos));
			EvidenceRuntime evidence = IServerProxy.of(serverWorld.method_8503()).getEvidence(); if (evidence == null) return;
			// Unlike emit, this records the transformed block centre and the block state, keeping
			// the raw plot position in metadata.
			evidence.capture(new Evidence.Capture(System.currentTimeMillis(), "", "", "unknown", "sable.block_change", "observed", serverWorld.method_27983().method_29177().toString(), global.field_1352, global.field_1351, global.field_1350, CaptureHooks.block(state), 1L, "sable:plot_block_change", Map.of("sable_ship", api.id.invoke(ship).toString(), "ship_revision", tracked.revision, "coordinate_space", "sable_plot", "sable_plot_position", pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(), "after", CaptureHooks.state(state), "contents", "After-state notification only; before-state unavailable")), false);
			CaptureHooks.observed.add("sable:plot_block_change");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) { CaptureHooks.failure(world, "sable:plot_block_change", failure); Session s = world == null ? null : SESSIONS.get(world.method_8503()); if (s != null) s.active = false; }
	}

	/**
	 * Position after any plot-to-world mapping, with metadata that gains ship and coordinate-space
	 * keys only when mapping happened.
	 */
	public record Location(class_243 worldPosition, Map<String, String> metadata) {}

	/** Maps a position inside a Sable plot to world coordinates; other positions pass through unchanged. */
	public static Location location(class_3218 world, class_243 requested, Map<String, String> original) throws ReflectiveOperationException {
		// With api null an incompatible install throws rather than returning plot coordinates as
		// world ones; an absent one passes through.
		if (api == null) {
			if (present) throw new IllegalArgumentException("Installed Sable coordinate API incompatible");
			return new Location(requested, original);
		}
		Object container = api.containerOf.invoke(null, world); if (container == null) return new Location(requested, original);
		// Chunk coordinates use an arithmetic shift, which floors: x = -17 gives -2, x = 31 gives
		// 1; positions outside the container's plot area return unchanged.
		class_2338 pos = class_2338.method_49638(requested);
		if (!(Boolean) api.inBounds.invoke(container, pos.method_10263() >> 4, pos.method_10260() >> 4)) return new Location(requested, original);
		// Inside the plot area a live session is required, so without one the call throws instead
		// of returning raw coordinates.
		Session s = SESSIONS.get(world.method_8503()); if (s == null || !s.active) throw new IllegalStateException("Sable coordinate adapter unavailable");
		Object plot = api.getPlot.invoke(container, pos.method_10263() >> 4, pos.method_10260() >> 4); if (plot == null) throw new IllegalArgumentException("Sable plot missing");
		Object ship = api.plotShip.invoke(plot); Map<String, String> meta = new LinkedHashMap<>(original); meta.put("sable_ship", api.id.invoke(ship).toString()); meta.put("coordinate_space", "sable_plot"); meta.put("sable_plot_position", pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260());
		// The requested vector itself, not a block centre, is transformed by the ship's logical
		// pose.
		return new Location((class_243) api.transform.invoke(api.logicalPose.invoke(ship), requested), meta);
	}

	/**
	 * Looks the ship up by UUID in the world's container on each call; UUID.fromString rejects
	 * malformed ids with IllegalArgumentException, and a missing or removed ship throws.
	 */
	public static Object ship(class_3218 world, String id) throws ReflectiveOperationException {
		Session s = SESSIONS.get(world.method_8503()); if (api == null || s == null || !s.active) throw new IllegalArgumentException("Sable adapter unavailable");
		Object container = api.containerOf.invoke(null, world), ship = container == null ? null : api.lookup.invoke(container, UUID.fromString(id)); if (ship == null || (Boolean) api.removed.invoke(ship)) throw new IllegalArgumentException("Ship removed or unloaded; never recreated or loaded implicitly"); return ship;
	}
	/**
	 * Only validates, returning the stored position unchanged; no coordinates are converted.
	 */
	public static class_2338 blockTarget(class_3218 world, RewindPlan.Step step) throws ReflectiveOperationException {
		if (api == null && present) throw new IllegalArgumentException("Installed Sable coordinate API incompatible");
		RewindPlan.Position p = step.storagePosition(); class_2338 pos = new class_2338(p.x(), p.y(), p.z());
		// An empty structure id means world coordinates: such a position inside the plot area is
		// refused as having no ship identity, and its chunk must pass the world's method_37116
		// check.
		if (step.structureId().isEmpty()) {
			if (api != null) { Object container = api.containerOf.invoke(null, world); if (container != null && (Boolean) api.inBounds.invoke(container, p.x() >> 4, p.z() >> 4)) throw new IllegalArgumentException("Legacy plot coordinates have no stable ship identity"); }
			if (!world.method_37116(class_1923.method_8331(p.x() >> 4, p.z() >> 4))) throw new IllegalArgumentException("Chunk not loaded; rewind never loads chunks");
			return pos;
		}
		// Ship steps need paused physics, a live ship, a plot still containing the x, z position
		// and a present plot chunk; each failure throws with its own message.
		if (!physicsPaused(world)) throw new IllegalArgumentException("Pause Sable physics before rewinding ship blocks");
		Object ship = ship(world, step.structureId()), plot = api.plotOf.invoke(ship);
		if (!(Boolean) api.contains.invoke(plot, (double) p.x(), (double) p.z())) throw new IllegalArgumentException("Ship plot relocated or reused");
		class_1923 local = (class_1923) api.toLocal.invoke(plot, new class_1923(pos)); if (api.chunk.invoke(plot, local) == null) throw new IllegalArgumentException("Ship chunk unloaded"); return pos;
	}
	/**
	 * Requires the tracked entry to hold the very object the container returns now; a ship
	 * reloaded as a new instance has no baseline.
	 */
	public static String revision(class_3218 world, String id) throws ReflectiveOperationException { Object ship = ship(world, id); Tracked tracked = SESSIONS.get(world.method_8503()).ships.get(UUID.fromString(id)); if (tracked == null || tracked.ship != ship) throw new IllegalArgumentException("Ship observation baseline unavailable"); return tracked.revision; }
	/**
	 * Returns false when the world has no physics system.
	 */
	public static boolean physicsPaused(class_3218 world) throws ReflectiveOperationException { if (api == null) throw new IllegalArgumentException("Sable adapter unavailable"); Object system = api.system.invoke(null, world); return system != null && (Boolean) api.paused.invoke(system); }
	/**
	 * pose follows pose()'s order, indices 0 to 2 position and 3 to 6 quaternion x, y, z, w;
	 * velocity is reset before the move, then the bounds and last-pose updates run on the ship.
	 */
	public static void teleport(class_3218 world, Object ship, double[] pose) throws ReflectiveOperationException {
		Object pipeline = api.pipeline.invoke(api.system.invoke(null, world)); api.reset.invoke(pipeline, ship);
		api.teleport.invoke(pipeline, ship, new Vector3d(pose[0], pose[1], pose[2]), new Quaterniond(pose[3], pose[4], pose[5], pose[6])); api.updateBounds.invoke(ship); api.updatePreviousBounds.invoke(ship); api.updateLastPose.invoke(ship);
	}
	/**
	 * Reads the six extents by name through BoundingBox3dc, widening any Number to double, and
	 * passes min x, y, z then max x, y, z to class_238.
	 */
	public static class_238 bounds(Object ship) throws ReflectiveOperationException { Object b = api.bounds.invoke(ship); Class<?> type = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc"); double[] v = new double[6]; String[] names = {"minX", "minY", "minZ", "maxX", "maxY", "maxZ"}; for (int i = 0; i < 6; i++) v[i] = ((Number) type.getMethod(names[i]).invoke(b)).doubleValue(); return new class_238(v[0], v[1], v[2], v[3], v[4], v[5]); }
	/**
	 * True when the ship's plot lists at least one block-entity actor; only the first element is
	 * requested.
	 */
	public static boolean hasActors(Object ship) throws ReflectiveOperationException { return ((Iterable<?>) api.actors.invoke(api.plotOf.invoke(ship))).iterator().hasNext(); }
	/**
	 * Exact comparison with 1 on every axis, so 0.999 counts as scaled.
	 */
	public static boolean unitScale(Object ship) throws ReflectiveOperationException { Vector3dc scale = (Vector3dc) api.scale.invoke(api.logicalPose.invoke(ship)); return scale.x() == 1 && scale.y() == 1 && scale.z() == 1; }
	/**
	 * Returns the container's list for the world as given.
	 */
	public static List<?> ships(class_3218 world) throws ReflectiveOperationException { return (List<?>) api.all.invoke(api.containerOf.invoke(null, world)); }
}
