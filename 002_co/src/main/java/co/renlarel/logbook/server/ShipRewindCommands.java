/*
 * Provides the ship preview, apply and cancel subcommands, which restore a ship's recorded pose in
 * two steps tracked in SESSIONS per server and per player. preview checks the caller and filters,
 * replaces the caller's earlier session and queues evidence reading on the runtime; its callback
 * stores the plan, reruns check and shows the plan id. apply accepts only that id while the
 * session is valid and ready, persists the plan, then in the callback teleports the ship and
 * captures a record. check is the shared gate run at each of these steps, and stop drops all
 * sessions of a server.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.core.Query;
import co.renlarel.logbook.core.ShipRewindPlan;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Two-step (preview, then apply) rewind of a passive ship's pose; ship contents are not reconstructed. */
public final class ShipRewindCommands {
	/**
	 * Keyed by server identity, then player UUID, so each player holds at most one session;
	 * preview keeps each server at 8 sessions or fewer.
	 */
	private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();

	/**
	 * ready is set only after a preview callback passes check and is cleared when apply starts, so
	 * a plan is applied at most once; finish clears active, which makes valid fail and silences
	 * later callbacks.
	 */
	private static final class Session {
		final class_3222 player;
		final String dimension;
		/**
		 * Starts the 120-second lifetime that valid enforces across both preview and apply.
		 */
		final long created = System.currentTimeMillis();
		ShipRewindPlan plan;
		Future<?> job;
		boolean ready, active = true;
		/**
		 * Snapshot of runtime.lost() taken when preview is queued; check refuses if the counter
		 * has changed since then.
		 */
		long losses;
		Session(class_3222 player) { this.player = player; this.dimension = player.method_51469().method_27983().method_29177().toString(); }
	}

	/**
	 * Each executor runs through call, so a refusal thrown as an exception becomes an error
	 * message and result 0; the filters argument takes the rest of the line.
	 */
	public static void register(LiteralArgumentBuilder<class_2168> root) {
		root.then(class_2170.method_9247("ship")
			.then(class_2170.method_9247("preview").then(class_2170.method_9244("ship", StringArgumentType.word()).then(class_2170.method_9244("filters", StringArgumentType.greedyString())
				.executes(c -> call(c.getSource(), () -> preview(c.getSource(), StringArgumentType.getString(c, "ship"), StringArgumentType.getString(c, "filters")))))))
			.then(class_2170.method_9247("apply").then(class_2170.method_9244("plan", StringArgumentType.word())
				.executes(c -> call(c.getSource(), () -> apply(c.getSource(), StringArgumentType.getString(c, "plan"))))))
			.then(class_2170.method_9247("cancel").executes(c -> call(c.getSource(), () -> cancel(c.getSource()))))
		);
	}

	/**
	 * Only RuntimeException is caught; the IllegalArgumentException refusals thrown throughout
	 * this class land here and show their message.
	 */
	private static int call(class_2168 source, IntSupplier action) {
		try { return action.getAsInt(); }
		catch (RuntimeException e) { source.method_9213(class_2561.method_43470("[Logbook ship rewind] " + e.getMessage())); return 0; }
	}

	/**
	 * Sources whose entity is not a class_3222, or that fail the level-4 check, are refused.
	 */
	private static class_3222 player(class_2168 source) {
		if (source.method_9228() instanceof class_3222 player && source.method_9259(4)) return player;
		throw new IllegalArgumentException("Connected level-4 moderator required");
	}

	private static EvidenceRuntime runtime(Session s) {
		return IServerProxy.of(s.player.method_5682()).getEvidence();
	}

	/**
	 * The player list must still map the UUID to this exact player object, so a reconnect yields a
	 * new object and ends the session. Age is inclusive: created at t, the session passes at
	 * t+120000 ms and fails at t+120001.
	 */
	private static boolean valid(Session s) {
		return s.active && s.player.method_5682() != null
			&& s.player.method_5682().method_3760().method_14602(s.player.method_5667()) == s.player
			&& s.player.method_5671().method_9259(4)
			&& s.dimension.equals(s.player.method_51469().method_27983().method_29177().toString())
			&& System.currentTimeMillis() - s.created <= 120_000;
	}

	/**
	 * Once the session is invalid, text is dropped, so late asynchronous results never reach a
	 * player who left or whose plan expired.
	 */
	private static void message(Session s, String text) {
		if (!valid(s)) return;
		s.player.method_7353(class_2561.method_43470("[Logbook ship rewind] " + text), false);
	}

	/**
	 * Safe to call repeatedly; cancels any pending job with interruption.
	 */
	private static void finish(Session s) {
		s.active = false;
		if (s.job != null) s.job.cancel(true);
	}

	/**
	 * Reports cancellation even when no session existed.
	 */
	private static int cancel(class_2168 source) {
		class_3222 player = player(source);
		Map<UUID, Session> sessions = SESSIONS.get(source.method_9211());
		Session s = sessions == null ? null : sessions.remove(player.method_5667());
		if (s != null) finish(s);
		source.method_9226(() -> class_2561.method_43470("[Logbook ship rewind] Pending ship plan cancelled"), false);
		return 1;
	}

	private static int preview(class_2168 source, String ship, String filters) {
		class_3222 player = player(source);
		// Parsed only to reject a malformed id, which throws and is reported by call.
		UUID.fromString(ship);
		Query query = Query.parse(filters, System.currentTimeMillis());
		// Only since, after and before are allowed, so the plan is built from all of the ship's
		// history in the time window.
		if (query.filters().keySet().stream().anyMatch(k -> !Set.of("since", "after", "before").contains(k)))
			throw new IllegalArgumentException("Ship preview accepts time filters only; all ship history must be checked");
		Map<UUID, Session> sessions = SESSIONS.computeIfAbsent(source.method_9211(), k -> new HashMap<>());
		// Invalid sessions are pruned before the capacity check, so expired previews do not hold
		// slots.
		sessions.values().removeIf(session -> { if (!valid(session)) { finish(session); return true; } return false; });
		// Replacing the caller's own session does not count against capacity.
		Session old = sessions.remove(player.method_5667());
		if (old != null) finish(old);
		if (sessions.size() >= 8) throw new IllegalArgumentException("Ship preview capacity reached");
		Session s = new Session(player);
		EvidenceRuntime runtime = runtime(s);
		if (runtime == null || !runtime.writable()) throw new IllegalArgumentException("Local evidence unavailable");
		try {
			// Its return value is unused here; a reflective failure becomes an
			// IllegalArgumentException so call reports it. The session is stored only after these
			// synchronous checks pass.
			if (!SableEvidence.physicsPaused(player.method_51469())) throw new IllegalArgumentException("Pause Sable physics before previewing ship movement");
			SableEvidence.ship(player.method_51469(), ship);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Sable API unavailable", e);
		}
		sessions.put(player.method_5667(), s);
		s.losses = runtime.lost();
		// Carries the plan from the worker to the callback, since the worker returns only a status
		// string.
		AtomicReference<ShipRewindPlan> prepared = new AtomicReference<>();
		// If the worker left prepared null, its result string is shown and the session ends.
		// Otherwise check confirms the live ship still matches before ready is set.
		s.job = runtime.rewindOperation(() -> {
			List<Evidence> events = runtime.prepareRewindEvidence(query, s.dimension);
			prepared.set(ShipRewindPlan.from(events, runtime.serverId(), runtime.worldId(), s.dimension, ship));
			return "prepared";
		}, result -> {
			if (!valid(s)) return;
			s.plan = prepared.get();
			if (s.plan == null) { message(s, result); finish(s); return; }
			try {
				check(s); s.ready = true;
				message(s, "Ship " + ship + "; restore pose " + s.plan.restore() + "; " + s.plan.actions() + " movement observations. Existing contents only. Review, then /logbook ship apply " + s.plan.id() + " (expires 120 seconds after request).");
			} catch (Exception ex) { message(s, "Preview refused: " + ex.getMessage()); finish(s); }
		});
		message(s, "Reading complete local ship history asynchronously");
		return 1;
	}

	private static int apply(class_2168 source, String token) {
		class_3222 player = player(source);
		Session s = SESSIONS.getOrDefault(source.method_9211(), Map.of()).get(player.method_5667());
		// The token must equal the plan id, and ready guards against a second apply while one is
		// in flight.
		if (s == null || !valid(s) || !s.ready || !s.plan.id().equals(token)) throw new IllegalArgumentException("No matching unexpired ship preview");
		// Rerun because the world may have changed since the preview; any refusal ends the
		// session.
		try { check(s); } catch (Exception e) { finish(s); throw new IllegalArgumentException("Ship apply refused: " + e.getMessage(), e); }
		s.ready = false;
		EvidenceRuntime runtime = runtime(s);
		// A result equal to the plan id means the plan was persisted; any other result is shown
		// and ends the session, so teleport happens only after persistence.
		s.job = runtime.operation(() -> runtime.persistShipRewind(s.plan), result -> {
			if (!valid(s)) return;
			if (!s.plan.id().equals(result)) { message(s, result); finish(s); return; }
			// started marks that the teleport was attempted; only failures after that point are
			// recorded, while earlier refusals only send a message.
			boolean started = false;
			try {
				// Checked again because time passed during persistence.
				Object ship = check(s);
				if (!runtime.writable()) throw new IllegalArgumentException("Local evidence capacity unavailable");
				// The pose before teleport supplies the capture's position from its first three
				// values and is stored as pose_before.
				String before = SableEvidence.pose(ship);
				started = true;
				SableEvidence.teleport(player.method_51469(), ship, ShipRewindPlan.pose(s.plan.restore()));
				double[] pose = ShipRewindPlan.pose(before);
				runtime.capture(new Evidence.Capture(System.currentTimeMillis(), player.method_5845(), player.method_7334().getName(),
					CaptureHooks.actorKind(player), "sable.ship_rewind", "observed", s.dimension,
					pose[0], pose[1], pose[2], "sable:" + s.plan.ship(), 1, "sable:reviewed_pose_rewind", Map.of(
						"sable_ship", s.plan.ship(), "plan", s.plan.id(), "pose_before", before,
						"requested_pose", s.plan.restore(),
						"completion", "Physics API accepted teleport; verify position before resuming physics")), false);
				message(s, "Ship teleport accepted. Verify the ship before resuming physics; inventories, assembly and deleted ships were not reconstructed.");
			} catch (Exception | LinkageError ex) {
				if (started) CaptureHooks.failure(player, "sable:ship_rewind", ex);
				message(s, "Stopped: " + ex.getMessage());
			} finally { finish(s); }
		});
		return 1;
	}

	/**
	 * Returns the live ship object. Cheap session and runtime checks run first, then the ship
	 * lookup, revision, pose, passivity and scale checks, then destination geometry.
	 */
	private static Object check(Session s) throws ReflectiveOperationException {
		if (!valid(s)) throw new IllegalArgumentException("Expired or disconnected session");
		class_3218 world = s.player.method_51469();
		EvidenceRuntime runtime = runtime(s);
		if (runtime.lost() != s.losses) throw new IllegalArgumentException("Capture loss since preview request; prepare a new plan");
		if (!IntegrationStatus.HOOKS.getOrDefault("SablePlotHook", "").startsWith("injected")) throw new IllegalArgumentException("Ship block-change hook unavailable");
		if (!SableEvidence.physicsPaused(world)) throw new IllegalArgumentException("Sable physics must remain paused");
		Object ship = SableEvidence.ship(world, s.plan.ship());
		if (!s.plan.revision().equals(SableEvidence.revision(world, s.plan.ship()))) throw new IllegalArgumentException("Ship changed, unloaded or reloaded since recorded movement");
		if (!ShipRewindPlan.samePose(s.plan.latest(), SableEvidence.pose(ship))) throw new IllegalArgumentException("Ship moved after selected history; create a new preview");
		if (SableEvidence.hasActors(ship)) throw new IllegalArgumentException("Ship has physics actors or possible connections; pose rewind currently supports passive unlinked structures only");
		if (!SableEvidence.unitScale(ship)) throw new IllegalArgumentException("Scaled ships are not supported for pose rewind");
		class_238 current = SableEvidence.bounds(ship);
		// Maps the current bounds from the latest recorded pose to the restore pose.
		class_238 destination = destination(current, ShipRewindPlan.pose(s.plan.latest()), ShipRewindPlan.pose(s.plan.restore()));
		checkSize(current); checkSize(destination);
		// Both boxes are grown by 1 on every side before looking for entities.
		if (!world.method_8335(null, current.method_1014(1.0)).isEmpty() || !world.method_8335(null, destination.method_1014(1.0)).isEmpty())
			throw new IllegalArgumentException("Entities/occupants near ship or destination");
		List<?> ships = SableEvidence.ships(world);
		// More than 256 ships refuses outright rather than scanning them all.
		if (ships.size() > 256) throw new IllegalArgumentException("Ship collision inspection budget exceeded");
		// Other ships are tested against both boxes grown by 0.25.
		for (Object other : ships) if (other != ship && (SableEvidence.bounds(other).method_994(destination.method_1014(.25)) || SableEvidence.bounds(other).method_994(current.method_1014(.25))))
			throw new IllegalArgumentException("Another ship intersects the source or destination");
		// Floors to block coordinates; for example, X from 10.2 to 12.9 covers blocks 10..12, or 3
		// columns.
		int minX = (int) Math.floor(destination.field_1323), minY = (int) Math.floor(destination.field_1322), minZ = (int) Math.floor(destination.field_1321);
		int maxX = (int) Math.floor(destination.field_1320), maxY = (int) Math.floor(destination.field_1325), maxZ = (int) Math.floor(destination.field_1324);
		long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
		// Limits the block count to 512 and X and Z spans to 32 blocks; Y must lie from
		// method_31607 inclusive to method_31600 exclusive.
		if (volume < 1 || volume > 512 || maxX - minX > 31 || maxZ - minZ > 31 || minY < world.method_31607() || maxY >= world.method_31600()) throw new IllegalArgumentException("Ship destination exceeds 512-block inspection budget or world height");
		for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
			// The chunk index is the block coordinate shifted right by 4, so x=-1 falls in chunk
			// -1 and x=16 in chunk 1.
			if (!world.method_37116(class_1923.method_8331(x >> 4, z >> 4))) throw new IllegalArgumentException("Destination chunks unloaded");
			for (int y = minY; y <= maxY; y++) {
				class_2338 pos = new class_2338(x, y, z);
				// Every position must pass the world border test and method_26215 on its state, or
				// the plan is refused.
				if (!world.method_8621().method_11952(pos) || !world.method_8320(pos).method_26215())
					throw new IllegalArgumentException("Destination is outside world border or contains blocks/fluids");
			}
		}
		return ship;
	}

	/**
	 * A pose array holds position at 0-2 and quaternion x, y, z, w at 3-6. Bits 0, 1 and 2 of i
	 * choose min or max for X, Y and Z, giving all 8 corners. Each corner is moved to the from
	 * frame, rotated back by the conjugate, rotated forward and translated. The result is the
	 * axis-aligned box around them; with identity rotations, from (0,0,0) and to (5,0,0) shifts
	 * the box by +5 in X.
	 */
	static class_238 destination(class_238 bounds, double[] from, double[] to) {
		Quaterniond inverse = new Quaterniond(from[3], from[4], from[5], from[6]).conjugate();
		Quaterniond rotation = new Quaterniond(to[3], to[4], to[5], to[6]);
		double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		for (int i = 0; i < 8; i++) {
			Vector3d v = new Vector3d((i & 1) == 0 ? bounds.field_1323 : bounds.field_1320, (i & 2) == 0 ? bounds.field_1322 : bounds.field_1325, (i & 4) == 0 ? bounds.field_1321 : bounds.field_1324)
				.sub(from[0], from[1], from[2]);
			inverse.transform(v); rotation.transform(v); v.add(to[0], to[1], to[2]);
			// Non-finite coordinates, or X or Z beyond 32,000,000 in magnitude, are refused.
			if (!Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z) || Math.abs(v.x) > 32_000_000 || Math.abs(v.z) > 32_000_000)
				throw new IllegalArgumentException("Invalid destination bounds");
			minX = Math.min(minX, v.x); minY = Math.min(minY, v.y); minZ = Math.min(minZ, v.z);
			maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y); maxZ = Math.max(maxZ, v.z);
		}
		return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Each extent must be positive and at most 31, and the floored block count at most 512.
	 * Extents from 0.5 to 8.0 on every axis are 7.5, yet cover blocks 0..8, so 9*9*9 = 729 is
	 * refused.
	 */
	private static void checkSize(class_238 box) {
		double x = box.field_1320 - box.field_1323, y = box.field_1325 - box.field_1322, z = box.field_1324 - box.field_1321;
		if (!Double.isFinite(x + y + z) || x <= 0 || y <= 0 || z <= 0 || x > 31 || y > 31 || z > 31
			|| (Math.floor(box.field_1320) - Math.floor(box.field_1323) + 1) * (Math.floor(box.field_1325) - Math.floor(box.field_1322) + 1) * (Math.floor(box.field_1324) - Math.floor(box.field_1321) + 1) > 512)
			throw new IllegalArgumentException("Ship source/destination exceeds 512-block inspection budget");
	}

	/**
	 * Removes the server's map and finishes every session, cancelling pending jobs.
	 */
	public static void stop(MinecraftServer server) {
		Map<UUID, Session> sessions = SESSIONS.remove(server);
		if (sessions != null) sessions.values().forEach(ShipRewindCommands::finish);
	}
}
