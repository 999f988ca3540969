/*
 * Records block changes on server worlds as environment evidence, and carries the player who
 * started a chain of fluid or fire changes on to the later changes it causes. Callers open a Scope
 * through player, from, explosion or suppress, which sets per-thread context that changed reads.
 * close restores the earlier context, so scopes nest and must close in reverse order. changed
 * keeps a per-world map from packed block position to Cause and hands each change to emit, which
 * builds the capture for the server's EvidenceRuntime. A static per-tick budget shared by all
 * worlds limits captures, and tick reports how many were dropped.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_1657;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4770;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class EnvironmentalCapture {
	/**
	 * Who started a change: actor id, name and kind, an origin text, and an epoch-millisecond time
	 * after which from discards it.
	 */
	private record Cause(String id, String name, String kind, String origin, long expires) {
	}

	/**
	 * Per-thread capture context; excluded is a packed block position that changed skips, or
	 * Long.MIN_VALUE for none.
	 */
	private record Context(
		class_1937 world,
		String action,
		Cause cause,
		Map<String, String> details,
		long excluded
	) {
	}

	private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> SUPPRESSED = ThreadLocal.withInitial(() -> false);
	/**
	 * Weak keys let a world's map be dropped once the world is no longer referenced, and
	 * LinkedHashMap insertion order lets changed evict the oldest position when MAX_CAUSES is
	 * reached.
	 */
	private static final Map<class_3218, LinkedHashMap<Long, Cause>> CAUSES = new WeakHashMap<>();
	private static final int MAX_CAUSES = 16_384;
	private static final int MAX_CAPTURES_PER_TICK = 512;
	/**
	 * Budget state is plain static fields without locks; budgetTick starts at Integer.MIN_VALUE so
	 * the first admit always resets used.
	 */
	private static int budgetTick = Integer.MIN_VALUE;
	private static int used;
	private static long rejected;
	private static long rejectedSince;
	private static long profileNanos;
	private static long profileEvents;
	private static final boolean PROFILE = Boolean.getBoolean("logbook.profileEnvironmentalCapture");

	/**
	 * True when a scope is active on this thread, or when either state has a non-empty fluid state
	 * or a class_4770 block, the same fluid and fire tests that changed applies.
	 */
	public static boolean relevant(final class_2680 before, final class_2680 after) {
		return CURRENT.get() != null
			|| !before.method_26227().method_15769()
			|| !after.method_26227().method_15769()
			|| before.method_26204() instanceof class_4770
			|| after.method_26204() instanceof class_4770;
	}

	// Block states are shared immutable instances; the cache is cleared once it grows to 4096 entries.
	private static final Map<class_2680, String> STATES = new IdentityHashMap<>();

	/**
	 * Lookup is by identity; on a miss CaptureHooks renders the text, and a full cache is emptied
	 * before the insert, so it never exceeds 4096 entries.
	 */
	private static String state(final class_2680 state) {
		String value = STATES.get(state);
		if (value != null) return value;
		value = CaptureHooks.state(state);
		if (STATES.size() >= 4096) STATES.clear();
		STATES.put(state, value);
		return value;
	}

	public static void tick(final MinecraftServer server) {
		// Nothing is reported unless admit dropped captures; rejected resets even when no runtime
		// exists, and rejectedSince waits for the next first rejection to overwrite it.
		if (rejected <= 0) return;
		final EvidenceRuntime runtime = IServerProxy.of(server).getEvidence();
		if (runtime != null) runtime.captureRejected(rejectedSince, System.currentTimeMillis(), rejected);
		rejected = 0;
	}

	private static boolean admit(final class_3218 world) {
		final int tick = world.method_8503().method_3780();
		// The count resets whenever the server tick number changes; with a limit of 512, the 513th
		// call in one tick returns false and counts as rejected.
		if (tick != budgetTick) {
			budgetTick = tick;
			used = 0;
		}

		if (used >= MAX_CAPTURES_PER_TICK) {
			// Only the first rejection since the last report stamps the start time.
			if (rejected++ == 0) rejectedSince = System.currentTimeMillis();
			return false;
		}

		used++;
		return true;
	}

	public static String profile() {
		return "environment captures=" + profileEvents + " capture_ns=" + profileNanos + " max_per_tick=" + MAX_CAPTURES_PER_TICK;
	}

	/**
	 * Field initializers run before the constructor body, so the old context and flag are saved
	 * before being replaced; use it in try-with-resources so close always restores them.
	 */
	public static final class Scope implements AutoCloseable {
		private final Context previous = CURRENT.get();
		private final boolean suppressed = SUPPRESSED.get();

		private Scope(final Context next, final boolean suppress) {
			CURRENT.set(next);
			SUPPRESSED.set(suppress);
		}

		@Override
		public void close() {
			// With no earlier context the entry is removed rather than set to null.
			if (previous == null) CURRENT.remove();
			else CURRENT.set(previous);
			SUPPRESSED.set(suppressed);
		}
	}

	public static Scope player(final class_1937 world, final class_1657 player, final String action, final class_2338 origin) {
		// Only a class_3222 player yields a cause, valid for 21,600,000 ms (six hours); the origin
		// text names the position as initiator for fluid.change and as target otherwise.
		final Cause cause = player instanceof class_3222 serverPlayer
			? new Cause(
				serverPlayer.method_5845(),
				serverPlayer.method_7334().getName(),
				CaptureHooks.actorKind(serverPlayer),
				(action.equals("fluid.change") ? "initiator " : "target ") + origin.method_23854(),
				System.currentTimeMillis() + 21_600_000L
			)
			: null;
		// For block.change the origin position is excluded, so changed ignores the change at that
		// exact spot and records only other positions altered inside the scope.
		return new Scope(new Context(world, action, cause, Map.of(), action.equals("block.change") ? origin.method_10063() : Long.MIN_VALUE), false);
	}

	public static Scope from(final class_1937 world, final class_2338 source, final String action) {
		Cause cause = null;
		// The map is read only when method_18854 is true; otherwise, and for non-server worlds,
		// the scope has no cause.
		if (world instanceof class_3218 serverWorld && serverWorld.method_8503().method_18854()) {
			final var map = CAUSES.get(serverWorld);
			if (map != null) {
				cause = map.get(source.method_10063());
				// Expired causes are deleted when read, not by any sweep.
				if (cause != null && cause.expires() < System.currentTimeMillis()) {
					map.remove(source.method_10063());
					cause = null;
				}
			}
		}

		return new Scope(new Context(world, action, cause, Map.of(), Long.MIN_VALUE), false);
	}

	public static Scope suppress() {
		// A suppressing scope has no context; changed then deletes any stored cause at each
		// touched position and emits nothing.
		return new Scope(null, true);
	}

	public static void changed(final class_1937 world, final class_2338 pos, final class_2680 before, final class_2680 after) {
		// Block states are shared instances, so == skips calls where nothing changed.
		if (!(world instanceof class_3218 serverWorld) || before == null || before == after) return;
		// Changes seen while method_18854 is false are only reported as rejected.
		if (!serverWorld.method_8503().method_18854()) {
			CaptureHooks.rejected(serverWorld.method_8503());
			return;
		}

		try {
			Context context = CURRENT.get();
			// A context opened for another world does not apply here.
			if (context != null && context.world() != world) context = null;
			if (context != null && context.excluded() == pos.method_10063()) return;
			final boolean fluid = !before.method_26227().method_15769() || !after.method_26227().method_15769();
			final boolean fire = before.method_26204() instanceof class_4770 || after.method_26204() instanceof class_4770;
			var causes = CAUSES.get(serverWorld);

			if (SUPPRESSED.get()) {
				if (causes != null) causes.remove(pos.method_10063());
				return;
			}

			// A plain block change outside any scope leaves no evidence and drops any old cause at
			// the position.
			if (!fluid && !fire && context == null) {
				if (causes != null) causes.remove(pos.method_10063());
				return;
			}

			// The context's action wins; without one, fire takes precedence over fluid.
			final String action = context != null ? context.action() : fire ? "fire.change" : "fluid.change";
			final Cause cause = context == null ? null : context.cause();

			// A position keeps a cause only while its new state still has fluid or is class_4770
			// and a cause is known; for example, lava a player sets at P stores their cause at P,
			// and a from(world, P, ...) scope then credits them with the next block the flow
			// changes.
			if (after.method_26227().method_15769() && !(after.method_26204() instanceof class_4770)) {
				if (causes != null) causes.remove(pos.method_10063());
			} else if (cause != null) {
				causes = CAUSES.computeIfAbsent(serverWorld, ignored -> new LinkedHashMap<>());
				// Eviction happens only for a new key; overwriting an existing key keeps its old
				// place in the order.
				if (!causes.containsKey(pos.method_10063()) && causes.size() >= MAX_CAUSES) causes.remove(causes.keySet().iterator().next());
				causes.put(pos.method_10063(), cause);
			} else if (causes != null) {
				causes.remove(pos.method_10063());
			}

			// Cause bookkeeping is done before emit, so the map stays current even when the budget
			// rejects the capture.
			emit(serverWorld, pos, before, after, action, cause, context == null ? Map.of() : context.details());
		} catch (final RuntimeException | LinkageError error) {
			CaptureHooks.failure(serverWorld, "environment:block_change", error);
		}
	}

	public static Scope explosion(
		final class_1937 world,
		final class_1927 explosion
	) {
		// Only a class_3222 from method_8347 yields a cause; every change in the scope shares one
		// random explosion UUID and the id class_7923.field_41177 gives for
		// method_46406().method_5864(), or unknown when method_46406 is null.
		final class_3222 player = explosion.method_8347() instanceof class_3222 serverPlayer
			? serverPlayer
			: null;

		final Cause cause = player == null
			? null
			: new Cause(
				player.method_5845(),
				player.method_7334().getName(),
				CaptureHooks.actorKind(player),
				"explosion",
				System.currentTimeMillis() + 21_600_000L
			);

		final String type = explosion.method_46406() == null
			? "unknown"
			: class_7923.field_41177
				.method_10221(explosion.method_46406().method_5864())
				.toString();

		return new Scope(
			new Context(
				world,
				"explosion.block",
				cause,
				Map.of(
					"explosion",
					UUID.randomUUID().toString(),

					"explosion_type",
					type
				),
				Long.MIN_VALUE
			),
			false
		);
	}

	private static void emit(
		final class_3218 world,
		final class_2338 pos,
		final class_2680 before,
		final class_2680 after,
		final String action,
		final Cause cause,
		final Map<String, String> extra
	) {
		// The budget is charged before the runtime lookup, so a capture counts against the tick
		// even when no runtime exists.
		if (!admit(world)) return;

		final long started = PROFILE ? System.nanoTime() : 0;

		try {

			final EvidenceRuntime runtime =
				IServerProxy
					.of(world.method_8503())
					.getEvidence();

			if (runtime == null) return;

			// The context's details come first, and the fixed keys below overwrite any clashing
			// entries.
			final LinkedHashMap<String, String> metadata =
				new LinkedHashMap<>(extra);

			metadata.put(
				"before",
				state(before)
			);

			metadata.put(
				"after",
				state(after)
			);

			metadata.put(
				"location_kind",
				"block"
			);

			metadata.put(
				"actor_source",
				cause == null
					? "Initiator unavailable"
					: "Observed initiating player; propagated through block callbacks"
			);

			if (cause != null) {
				metadata.put(
					"cause_origin",
					cause.origin()
				);
			}

			// Contents are never recorded; this key only flags that either state passes
			// method_31709.
			if (before.method_31709()
				|| after.method_31709()) {

				metadata.put(
					"block_entity",
					"Contents not captured"
				);
			}

			// Coordinates are block centres (x + 0.5 and so on), the object is the after state
			// when the before state passes method_26215, and quantity is always 1.
			runtime.capture(
				new Evidence.Capture(
					System.currentTimeMillis(),

					cause == null
						? ""
						: cause.id(),

					cause == null
						? ""
						: cause.name(),

					cause == null
						? "unknown"
						: cause.kind(),

					action,

					"completed",

					world.method_27983()
						.method_29177()
						.toString(),

					pos.method_10263() + 0.5,
					pos.method_10264() + 0.5,
					pos.method_10260() + 0.5,

					CaptureHooks.block(
						before.method_26215()
							? after
							: before
					),

					1,

					"minecraft:environment",

					metadata
				),

				false
			);

			CaptureHooks.observed.add(
				"minecraft:environment"
			);

		} catch (final RuntimeException | LinkageError error) {

			CaptureHooks.failure(
				world,
				"environment:block_change",
				error
			);

		} finally {

			// Timing covers only admitted captures, including those that found no runtime.
			if (PROFILE) {
				profileNanos +=
					System.nanoTime() - started;

				profileEvents++;
			}
		}
	}

	/**
	 * Resets all shared state; the thread-locals are cleared only for the calling thread.
	 */
	public static void stop() {
		if (PROFILE) {
			LoggerFactory.getLogger("Logbook").info(profile());
		}

		CAUSES.clear();
		STATES.clear();
		CURRENT.remove();
		SUPPRESSED.remove();
		budgetTick = Integer.MIN_VALUE;
		used = 0;
		rejected = 0;
		profileEvents = 0;
		profileNanos = 0;
	}
}
