/*
 * Runs moderator commands that select a cuboid of blocks, preview a restoration plan built from
 * logged history, and replay that plan into the world in small batches per tick. Each moderator
 * has a Session stored per server in SESSIONS. Commands change that session, background jobs
 * started through EvidenceRuntime supply the plan, and tick inspects and applies plan steps under
 * a shared step count and time budget. The usual phase path is selecting, scanning, previewing,
 * ready, persisting, running, complete; paused, waiting_storage, cancelled and failed branch off
 * it. A revision string, renewed on every reset or cancel, lets late job callbacks and queued
 * messages from an abandoned run discard themselves.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.CommandFilters;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.Journal;
import co.renlarel.logbook.core.Query;
import co.renlarel.logbook.core.RewindPlan;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Has no instance state: every member is static, and sessions are reached by server and player
 * UUID.
 */
public final class RewindCommands {
	/**
	 * The limit counts steps across all sessions of a server in one tick call, not per session.
	 * With three active sessions, at most two preview or apply steps run in total, and the
	 * rotation at the end of tick decides which session is served first next time.
	 */
	public static final int MAX_BLOCKS_PER_TICK = 2;
	/**
	 * Measured from the start of each tick call and checked only before a step starts, so a single
	 * slow step can run past it; maxStepNs records the slowest step seen.
	 */
	public static final long TICK_BUDGET_NS = 1_000_000L;
	/**
	 * Weak keys keep a discarded server instance from being held here; stop also removes its
	 * entry. The inner LinkedHashMap keeps sessions in order, and tick serves them in that order.
	 */
	private static final Map<MinecraftServer, LinkedHashMap<UUID, Session>> SESSIONS = new WeakHashMap<>();

	/**
	 * State of one moderator's selection, plan and progress. It is replaced when the same UUID
	 * comes back with a different player object.
	 */
	private static final class Session {
		class_3222 player;
		class_2338 first, second;
		String dimension;
		boolean wand;
		/**
		 * All three are wall-clock milliseconds. touched drives the 15-minute idle drop, readyAt
		 * starts the 120-second apply window, and lastNotice limits progress replies to one per
		 * second.
		 */
		long touched = System.currentTimeMillis(), readyAt, lastNotice;
		/**
		 * phase holds one of the string values that nativePhase lists; callers compare it with
		 * equals and Set.contains.
		 */
		String phase = "selecting", message = "Select two corners";
		String requestId;
		RewindPlan plan;
		Future<?> job;
		/**
		 * Renewed by reset and cancel; callbacks and queued replies compare a copy they captured
		 * earlier against it to tell whether they are stale.
		 */
		String revision = UUID.randomUUID().toString();
		/**
		 * Filled by tick during previewing with one entry per plan step, in step order. During
		 * running, cursor therefore indexes the same step in both plan.steps() and this list.
		 */
		final List<Preview> preview = new ArrayList<>();
		/**
		 * cursor is shared by both passes. The preview pass leaves it at steps().size(), and the
		 * apply callback sets it back to 0. skipped and overwritten keep their preview totals when
		 * apply starts.
		 */
		int cursor, applied, skipped, overwritten;
		long maxStepNs, workTicks;
		int maxWorkPerTick;
	}

	/**
	 * A null restore marks a row to skip during apply. current is the state text seen during
	 * preview, and overwrite marks a current state that matches neither the logged result nor the
	 * restore target.
	 */
	private record Preview(RewindPlan.Step step, class_2680 restore, String current, String reason, boolean overwrite) {}

	/**
	 * Every executor passes a null request id, so these command paths always reply with styled
	 * chat text. "rollback" and "rewind preview" both start a preview, either with no filters or
	 * with the greedy filter string.
	 */
	public static void register(LiteralArgumentBuilder<class_2168> root) {
		ShipRewindCommands.register(root);
		root.then(class_2170.method_9247("rollback")
			.executes(context -> nativeCall(context.getSource(), () -> preview(context.getSource(), "", null)))
			.then(class_2170.method_9244("filters", StringArgumentType.greedyString())
			.suggests((context, builder) -> InvestigationCommands.filterSuggestions(builder))
			.executes(context -> nativeCall(context.getSource(), () -> preview(context.getSource(), StringArgumentType.getString(context, "filters"), null)))));
		root.then(class_2170.method_9247("wand")
			.executes(context -> nativeCall(context.getSource(), () -> wand(context.getSource(), null))));
		root.then(class_2170.method_9247("select")
			.then(class_2170.method_9247("first")
			.executes(context -> nativeCall(context.getSource(), () -> select(context.getSource(), "first", null, null))))
			.then(class_2170.method_9247("second")
			.executes(context -> nativeCall(context.getSource(), () -> select(context.getSource(), "second", null, null))))
			.then(class_2170.method_9247("clear")
			.executes(context -> nativeCall(context.getSource(), () -> clear(context.getSource(), null)))));
		root.then(class_2170.method_9247("rewind")
			.executes(context -> nativeCall(context.getSource(), () -> status(context.getSource(), null)))
			.then(class_2170.method_9247("preview")
			.executes(context -> nativeCall(context.getSource(), () -> preview(context.getSource(), "", null)))
			.then(class_2170.method_9244("filters", StringArgumentType.greedyString())
			.suggests((context, builder) -> InvestigationCommands.filterSuggestions(builder))
			.executes(context -> nativeCall(context.getSource(), () -> preview(context.getSource(), StringArgumentType.getString(context, "filters"), null)))))
			.then(class_2170.method_9247("apply")
			.then(class_2170.method_9244("plan", StringArgumentType.word())
			.executes(context -> nativeCall(context.getSource(), () -> apply(context.getSource(), StringArgumentType.getString(context, "plan"), null)))))
			.then(class_2170.method_9247("page")
			.then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 41))
			.executes(context -> nativeCall(context.getSource(), () -> page(context.getSource(), "", IntegerArgumentType.getInteger(context, "page"), null)))))
			.then(class_2170.method_9247("pause")
			.executes(context -> nativeCall(context.getSource(), () -> control(context.getSource(), "pause", null))))
			.then(class_2170.method_9247("resume")
			.executes(context -> nativeCall(context.getSource(), () -> control(context.getSource(), "resume", null))))
			.then(class_2170.method_9247("cancel")
			.executes(context -> nativeCall(context.getSource(), () -> control(context.getSource(), "cancel", null)))));
	}
	/**
	 * Turns the two expected failure types into a chat message and a result of 0. Any other
	 * exception goes on to the caller.
	 */
	private static int nativeCall(class_2168 source, IntSupplier action) {
		try {
			return action.getAsInt();
		} catch (IllegalArgumentException | RejectedExecutionException e) {
			source.method_9213(class_2561.method_43470("[Logbook rewind] " + e.getMessage()));
			return 0;
		}
	}
	/**
	 * preview treats a null runtime as "Logging unavailable", and reply skips sending when it is
	 * null.
	 */
	private static EvidenceRuntime runtime(class_3222 player) {
		return IServerProxy.of(player.method_5682()).getEvidence();
	}
	/**
	 * Requires a server, and requires that a lookup of the player list by this UUID returns this
	 * same object. A player object left over from an earlier connection therefore fails even if
	 * the UUID is online again. Permission level 4 is also required.
	 */
	private static boolean allowed(class_3222 player) {
		return player.method_5682() != null && player.method_5682().method_3760()
			.method_14602(player.method_5667()) == player
			&& player.method_5671().method_9259(4);
	}
	/**
	 * Every command passes through here. It rejects non-players, creates or refreshes the caller's
	 * session, and updates touched, which pushes back the idle drop in tick.
	 */
	private static Session session(class_2168 source) {
		if (!(source.method_9228() instanceof class_3222 player) || !allowed(player))
			throw new IllegalArgumentException("Rewind requires a connected level-4 moderator");
		LinkedHashMap<UUID, Session> sessions = SESSIONS.computeIfAbsent(source.method_9211(), ignored -> new LinkedHashMap<>());
		Session session = sessions.get(player.method_5667());
		// When the same UUID comes back with a new player object, the old session's job is
		// cancelled and its corners and plan are discarded, not carried over.
		if (session != null && session.player != player) {
			cancel(session);
			sessions.remove(player.method_5667());
			session = null;
		}
		if (session == null) {
			// The cap counts every stored session, including stale ones that tick has not yet
			// removed. A ninth moderator is refused until one of them is dropped.
			if (sessions.size() >= 8) throw new IllegalArgumentException("Rewind capacity reached (8 moderator sessions)");
			session = new Session();
			session.player = player;
			// A new session starts in the dimension of the command source, so select has a
			// dimension to compare against.
			session.dimension = source.method_9225().method_27983().method_29177().toString();
			sessions.put(player.method_5667(), session);
		}
		session.touched = System.currentTimeMillis();
		return session;
	}
	/**
	 * Only these four phases block selection edits. Selecting or previewing again during scanning
	 * or previewing goes ahead, and reset then cancels the old job and renews the revision.
	 */
	private static void editable(Session session) {
		if (Set.of("running", "paused", "persisting", "waiting_storage").contains(session.phase))
			throw new IllegalArgumentException("Cancel the current rewind before changing its selection");
	}
	/**
	 * Clears plan, preview and counters, and interrupts any job. It leaves corners, wand mode,
	 * message and requestId as they are. The new revision makes pending callbacks and queued
	 * replies of the old run drop themselves.
	 */
	private static void reset(Session session) {
		if (session.job != null) session.job.cancel(true);
		session.revision = UUID.randomUUID().toString();
		session.plan = null;
		session.preview.clear();
		session.overwritten = session.skipped = session.applied = session.cursor = 0;
		session.maxStepNs = 0L;
		session.workTicks = 0L;
		session.maxWorkPerTick = 0;
		session.phase = "selecting";
	}
	/**
	 * Each call flips wand mode. Turning it on also tries to give the player the selection item
	 * when method_6047 does not already show it.
	 */
	public static int wand(class_2168 source, String id) {
		Session session = session(source);
		session.wand = !session.wand;
		boolean inserted = true;
		if (session.wand && !session.player.method_6047().method_31574(class_1802.field_8894))
			inserted = session.player.method_31548().method_7394(new class_1799(class_1802.field_8894));
		String message = session.wand
			? "Hold a blaze rod. Left click selects the first corner; right click selects the second. /logbook wand disables selection mode."
			: "Selection wand disabled";
		// The fallback notice is used only for chat replies. It appears when the insert reported
		// failure or no inventory slot checked by nativeHasRod holds the item.
		if (id == null && session.wand && (!inserted || !nativeHasRod(session)))
			message = "Selection mode is enabled, but a blaze rod could not be added to your inventory. "
				+ "Hold one you already have, or free a slot and obtain one. You can also select corners with commands.";
		reply(session, id, "ready", Map.of("wand", session.wand, "message", message));
		return 1;
	}
	/**
	 * Called with a clicked position; first selects which corner. It returns false without
	 * creating a session when there is no matching session, wand mode is off, the player is not
	 * allowed, or the item is not held. Otherwise it returns true even when the selection failed.
	 */
	public static boolean tool(class_3222 player, class_2338 pos, boolean first) {
		LinkedHashMap<UUID, Session> sessions = SESSIONS.get(player.method_5682());
		Session session = sessions == null ? null : sessions.get(player.method_5667());
		if (session == null || session.player != player || !session.wand || !allowed(player)
			|| !player.method_6047().method_31574(class_1802.field_8894)) return false;
		try {
			select(player.method_5671(), first ? "first" : "second", new int[] { pos.method_10263(), pos.method_10264(), pos.method_10260() }, null);
		} catch (RuntimeException e) {
			reply(session, null, "failed", Map.of("message", String.valueOf(e.getMessage())));
		}
		return true;
	}
	/**
	 * Picks the position from the given coordinates, or from a ray cast when they are null. It
	 * maps that position through SableEvidence.location, checks world bounds, then stores the
	 * corner after discarding any earlier plan.
	 */
	public static int select(class_2168 source, String corner, int[] coordinates, String id) {
		Session session = session(source);
		editable(session);
		String dimension = source.method_9225().method_27983().method_29177().toString();
		// Corners kept from another dimension could not form a box with this one, so both are
		// dropped and the session adopts the current dimension.
		if (!dimension.equals(session.dimension)) {
			session.first = session.second = null;
			session.dimension = dimension;
		}
		class_2338 pos;
		if (coordinates == null) {
			// Casts at most 6 blocks. Any result that is not a block hit of type field_1332 is
			// rejected.
			class_239 hit = session.player.method_5745(6.0, 0.0F, false);
			if (!(hit instanceof class_3965 block) || hit.method_17783() != class_239.class_240.field_1332)
				throw new IllegalArgumentException("Look at a block within 6 blocks");
			pos = block.method_17777();
		} else pos = new class_2338(coordinates[0], coordinates[1], coordinates[2]);
		// The position is passed through SableEvidence.location as the vector from method_24953
		// and turned back into a position with method_49638. A reflection failure becomes an
		// argument error.
		try {
			pos = class_2338.method_49638(SableEvidence.location(
				source.method_9225(), class_243.method_24953(pos), Map.of()).worldPosition());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Sable selection coordinates unavailable", e);
		}
		// The long casts keep Math.abs correct at the int extreme: x = Integer.MIN_VALUE becomes
		// 2147483648, which is over 32,000,000 and rejected. y must be at least method_31607 and
		// below method_31600.
		if (Math.abs((long) pos.method_10263()) > 32_000_000L || Math.abs((long) pos.method_10260()) > 32_000_000L
			|| pos.method_10264() < source.method_9225().method_31607()
			|| pos.method_10264() >= source.method_9225().method_31600())
			throw new IllegalArgumentException("Selection is outside world bounds");
		// Resetting before the corner is stored means any earlier plan and preview are gone, so
		// each corner change needs a new preview.
		reset(session);
		if (corner.equals("first")) session.first = pos;
		else if (corner.equals("second")) session.second = pos;
		else throw new IllegalArgumentException("Unknown corner");
		session.message = "Selected " + corner + " corner: " + pos.method_23854();
		reply(session, id, "ready", selection(session));
		return 1;
	}
	/**
	 * Also turns wand mode off and drops both corners; the dimension stays as it was.
	 */
	public static int clear(class_2168 source, String id) {
		Session session = session(source);
		editable(session);
		reset(session);
		session.first = session.second = null;
		session.wand = false;
		session.message = "Selection cleared";
		reply(session, id, "ready", selection(session));
		return 1;
	}
	/**
	 * Uses a LinkedHashMap because unset corners are stored as null values, which Map.of does not
	 * accept. It also keeps key order stable for JSON output.
	 */
	private static Map<String, Object> selection(Session session) {
		Map<String, Object> value = new LinkedHashMap<>();
		value.put("dimension", session.dimension);
		value.put("first", session.first == null ? null : List.of(session.first.method_10263(), session.first.method_10264(), session.first.method_10260()));
		value.put("second", session.second == null ? null : List.of(session.second.method_10263(), session.second.method_10264(), session.second.method_10260()));
		value.put("message", session.message);
		return value;
	}
	public static int preview(class_2168 source, String filters, String id) {
		Session session = session(source);
		editable(session);
		// Chat calls use CommandFilters.parse, which may supply a radius. Request-id calls pass
		// the text on unchanged as the query with no radius.
		CommandFilters.Parsed parsed = id == null ? CommandFilters.parse(filters, System.currentTimeMillis()) : new CommandFilters.Parsed(filters, null);
		Query parsedQuery = Query.parse(parsed.query(), System.currentTimeMillis());
		// The scope is fixed to this world and the selected box, so filters that would move or
		// widen that scope are refused before any work starts.
		if (parsedQuery.filters().keySet().stream().anyMatch(Set.of("source", "servers", "cluster", "world", "dimension", "box", "limit")::contains))
			throw new IllegalArgumentException("Rewind uses this server/world and the selected area. Use time/player/action/object/mod filters.");
		class_2338 first = session.first, second = session.second;
		String selectedDimension = session.dimension;
		// A radius builds a cube centred on the source position with edge 2r+1. At r = 15 that is
		// 31³ = 29,791 blocks, within the 32,768 cap; r = 16 would give 33³ = 35,937.
		if (parsed.radius() != null) {
			int radius = parsed.radius();
			if (radius > 15) throw new IllegalArgumentException("Rollback range must be 1..15 (selection limit: 32768 blocks)");
			class_2338 center = class_2338.method_49638(source.method_9222());
			first = center.method_10069(-radius, -radius, -radius);
			second = center.method_10069(radius, radius, radius);
			selectedDimension = source.method_9225().method_27983().method_29177().toString();
		}
		// With no radius, both stored corners are required.
		if (first == null || second == null) throw new IllegalArgumentException("Use range:8 or select both corners with /logbook wand");
		if (!source.method_9225().method_27983().method_29177().toString().equals(selectedDimension))
			throw new IllegalArgumentException("Return to the selected dimension");
		// Each axis is checked on its own before being multiplied in, which keeps the long product
		// from growing without limit. 32×32×32 = 32,768 is accepted, while 33×32×32 fails on the
		// third axis at 33,792.
		long volume = 1L;
		int[] min = new int[3], max = new int[3];
		int[] a = { first.method_10263(), first.method_10264(), first.method_10260() },
			b = { second.method_10263(), second.method_10264(), second.method_10260() };
		for (int i = 0; i < 3; i++) {
			min[i] = Math.min(a[i], b[i]);
			max[i] = Math.max(a[i], b[i]);
			long size = (long) max[i] - min[i] + 1;
			if (size > 32768L || (volume *= size) > 32768L)
				throw new IllegalArgumentException("Selection exceeds 32768 blocks; use a smaller area");
		}
		EvidenceRuntime runtime = runtime(session.player);
		if (runtime == null) throw new IllegalArgumentException("Logging unavailable");
		// Corners and dimension are stored only after validation, so a radius preview replaces any
		// corners the wand had set.
		session.first = first;
		session.second = second;
		session.dimension = selectedDimension;
		// The revision is read after reset, so the callbacks below compare against this run's
		// value and become inert once anything later resets or cancels.
		reset(session);
		session.phase = "scanning";
		session.requestId = id;
		session.message = "Reading local history; you can cancel while the scan continues";
		String revision = session.revision, dimension = session.dimension;
		// Each max bound gets 0.999 so the double-valued box covers every block up to the integer
		// maximum; max x of 10 becomes 10.999.
		Query scoped = new Query(parsedQuery.filters(), parsedQuery.after(), parsedQuery.before(),
			parsedQuery.limit(), new double[] { min[0], min[1], min[2], max[0] + 0.999, max[1] + 0.999, max[2] + 0.999 }, "");
		// Passes the plan built by the worker lambda to the completion callback; it stays null if
		// preparation produced nothing.
		AtomicReference<RewindPlan> prepared = new AtomicReference<>();
		session.job = runtime.rewindOperation(() -> {
			prepared.set(runtime.prepareRewind(scoped, dimension, progress -> {
				// Progress callbacks are ignored once the run is superseded, the player is not
				// allowed, or the phase has left scanning.
				if (!allowed(session.player) || !revision.equals(session.revision) || !session.phase.equals("scanning")) return;
				session.message = progress;
				reply(session, id, "progress", summary(session));
			}));
			return "prepared";
		}, message -> {
			// When preparation finishes, the callback fails the run if the player left the
			// dimension or no plan came back. Otherwise it sets previewing, and tick then inspects
			// steps without changing the world.
			if (!allowed(session.player) || !revision.equals(session.revision)) return;
			if (!session.player.method_51469().method_27983().method_29177().toString().equals(dimension)) {
				session.phase = "failed";
				session.message = "Dimension changed during preview; return and preview again";
				reply(session, id, "failed", summary(session));
				return;
			}
			if (prepared.get() == null) {
				session.phase = "failed";
				session.message = message;
				reply(session, id, "failed", summary(session));
				return;
			}
			session.plan = prepared.get();
			session.phase = "previewing";
			session.message = "Checking available blocks incrementally; no world changes";
		});
		// Answers at once with a pending state; the readiness report comes later from tick once
		// every step has been inspected.
		reply(session, id, "pending", summary(session));
		return 1;
	}
	/**
	 * Starts replay of a ready preview. It first saves the plan through the runtime, and tick then
	 * applies the preview entries in order.
	 */
	public static int apply(class_2168 source, String plan, String id) {
		Session session = session(source);
		// The token must match the current plan id and readyAt must be no older than 120,000 ms;
		// applying at readyAt + 120,001 ms fails.
		if (!session.phase.equals("ready") || session.plan == null
			|| !session.plan.id().equals(plan)
			|| System.currentTimeMillis() - session.readyAt > 120_000)
			throw new IllegalArgumentException("Preview expired or plan token differs; preview again");
		if (!source.method_9225().method_27983().method_29177().toString().equals(session.dimension))
			throw new IllegalArgumentException("Return to the selected dimension");
		session.phase = "persisting";
		session.requestId = id;
		session.message = "Saving the immutable restoration plan before world changes";
		String revision = session.revision;
		RewindPlan audit = session.plan;
		EvidenceRuntime runtime = runtime(session.player);
		// The attempt is recorded before persisting starts, using the plan id and step count, so
		// it exists even if saving fails.
		CaptureHooks.capture(session.player, "rewind.apply", "attempted", session.player.method_19538(),
			"logbook:rewind", audit.steps().size(), "logbook:rewind", Map.of(
				"plan", audit.id(),
				"semantics", "Explicitly approved reverse replay; changed current block states may be overwritten"));
		// The job's message counts as success only when it equals the plan id; any other text is
		// taken as the failure reason.
		session.job = runtime.operation(() -> runtime.persistRewind(audit), message -> {
			if (!allowed(session.player) || !revision.equals(session.revision)) return;
			if (!message.equals(audit.id())) {
				session.phase = "failed";
				session.message = message;
				reply(session, id, "failed", summary(session));
				return;
			}
			// The preview pass left cursor at the end, so it returns to 0 for the apply pass over
			// the same preview list.
			session.cursor = 0;
			session.phase = "running";
			session.message = "Replaying selected history in bounded tick batches";
		});
		reply(session, id, "pending", summary(session));
		return 1;
	}
	/**
	 * Pause is allowed only from running or waiting_storage, and resume only from paused; cancel
	 * works from any phase, including when nothing is running.
	 */
	public static int control(class_2168 source, String operation, String id) {
		Session session = session(source);
		switch (operation) {
			case "pause" -> {
				if (!Set.of("running", "waiting_storage").contains(session.phase))
					throw new IllegalArgumentException("No running rewind");
				session.phase = "paused";
				session.message = "Paused; completed changes remain";
			}
			case "resume" -> {
				if (!session.phase.equals("paused")) throw new IllegalArgumentException("No paused rewind");
				// Resuming outside the selected dimension is allowed here, but tick switches back
				// to paused on its next call.
				session.phase = "running";
				session.message = "Resuming in bounded tick batches";
			}
			case "cancel" -> cancel(session);
			default -> throw new IllegalArgumentException("Unknown rewind control");
		}
		reply(session, id, "ready", summary(session));
		return 1;
	}
	/**
	 * Leaves plan and preview in place, so page still lists rows. apply requires the ready phase,
	 * so a cancelled plan cannot be applied.
	 */
	private static void cancel(Session session) {
		if (session.job != null) session.job.cancel(true);
		session.revision = UUID.randomUUID().toString();
		session.phase = "cancelled";
		session.message = "Cancelled; completed changes remain recorded and can be selected in a later rewind";
	}
	public static int status(class_2168 source, String id) {
		Session session = session(source);
		reply(session, id, "ready", summary(session));
		return 1;
	}
	/**
	 * Commands pass an empty token, which matches any current plan. With 50 rows per page, 120
	 * rows give (120+49)/50 = 3 pages, and page 3 shows rows 101–120. An empty preview still
	 * accepts page 1 and sends only the header and the end message.
	 */
	public static int page(class_2168 source, String token, int page, String id) {
		Session session = session(source);
		if (session.plan == null || (!token.isEmpty() && !token.equals(session.plan.id())))
			throw new IllegalArgumentException("Rewind plan is stale");
		if (page < 1 || page > Math.max(1, (session.preview.size() + 49) / 50))
			throw new IllegalArgumentException("Page outside preview");
		reply(session, id, "ready", summary(session));
		// Each row is sent as its own reply; in chat form nativeStep rebuilds it from
		// session.preview using the row number.
		for (int i = (page - 1) * 50; i < Math.min(page * 50, session.preview.size()); i++) {
			Preview preview = session.preview.get(i);
			RewindPlan.Position position = preview.step.position();
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("plan", session.plan.id());
			row.put("row", i + 1);
			row.put("position", List.of(position.x(), position.y(), position.z()));
			row.put("restore", preview.step.restore());
			row.put("latest_logged", preview.step.latestLogged());
			row.put("current_at_preview", preview.current);
			row.put("reason", preview.reason);
			row.put("will_overwrite_unmatched_state", preview.overwrite);
			row.put("actions", preview.step.actions());
			reply(session, id, "rewind_step", row);
		}
		reply(session, id, "end", Map.of("plan", session.plan.id(), "page", page));
		return 1;
	}
	/**
	 * Extends the selection map with phase, plan id, counters and the per-tick limits; both the
	 * JSON and the chat output read it.
	 */
	private static Map<String, Object> summary(Session session) {
		Map<String, Object> value = new LinkedHashMap<>(selection(session));
		value.put("phase", session.phase);
		value.put("plan", session.plan == null ? "" : session.plan.id());
		value.put("blocks", session.plan == null ? 0 : session.plan.steps().size());
		value.put("processed", session.cursor);
		value.put("applied", session.applied);
		value.put("skipped", session.skipped);
		value.put("overwrite_count", session.overwritten);
		value.put("unsupported_evidence", session.plan == null ? 0 : session.plan.unsupported());
		value.put("block_limit_per_tick", MAX_BLOCKS_PER_TICK);
		value.put("tick_budget_ns", TICK_BUDGET_NS);
		value.put("max_observed_step_ns", session.maxStepNs);
		value.put("work_ticks", session.workTicks);
		value.put("max_observed_blocks_per_tick", session.maxWorkPerTick);
		value.put("message", session.message);
		return value;
	}
	/**
	 * Parses space-separated state text: first a registry id, then key=value pairs applied one by
	 * one to the default state. An unknown block, property or value throws
	 * IllegalArgumentException.
	 */
	private static class_2680 state(String text) {
		if (!RewindPlan.stateComplete(text)) throw new IllegalArgumentException("Incomplete block state");
		String[] segments = text.split(" ");
		class_2960 id = class_2960.method_12829(segments[0]);
		if (id == null || !class_7923.field_41175.method_10250(id))
			throw new IllegalArgumentException("Block is no longer installed");
		class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
		for (int i = 1; i < segments.length; i++) {
			String[] pair = segments[i].split("=", 2);
			// A segment with no '=' leaves pair[1] missing, and the resulting index exception is a
			// RuntimeException that inspect catches.
			class_2769<?> property = state.method_26204().method_9595().method_11663(pair[0]);
			if (property == null) throw new IllegalArgumentException("Block property no longer exists");
			state = property(state, property, pair[1]);
		}
		return state;
	}
	/**
	 * The generic parameter ties the parsed value's type to the property, so method_11657 accepts
	 * it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Comparable<T>> class_2680 property(class_2680 state, class_2769<T> property, String value) {
		return state.method_11657(property, property.method_11900(value).orElseThrow(() -> new IllegalArgumentException("Invalid historical block property")));
	}
	/**
	 * Builds one preview row by comparing the current state with the restore and logged states by
	 * object identity. If current equals restore the row reads "Already at historical state" with
	 * no overwrite. If current matches only the logged state it is a plain restore. If it matches
	 * neither, overwrite is set.
	 */
	private static Preview inspect(Session session, RewindPlan.Step step) {
		class_3218 world = session.player.method_51469();
		try {
			class_2338 location = SableEvidence.blockTarget(world, step);
			class_2680 current = world.method_8320(location), restore = state(step.restore());
			class_2680 logged = state(step.latestLogged());
			// When either the current or the restore state reports method_31709, the row gets a
			// null restore and will be skipped during apply.
			if (current.method_31709() || restore.method_31709())
				return new Preview(step, null, CaptureHooks.state(current),
					"Block entity contents were not captured; cannot faithfully reconstruct",
					current != logged);
			return new Preview(step, restore, CaptureHooks.state(current),
				current == restore ? "Already at historical state" : "Restore before oldest selected action",
				current != logged && current != restore);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Any lookup or parsing failure produces a skipped row with current "unknown" and
			// overwrite false, so one bad step does not stop the preview.
			return new Preview(step, null, "unknown", "Unsupported state/target: " + e.getMessage(), false);
		}
	}
	/**
	 * Advances every session of one server: it drops expired ones, reacts to dimension changes,
	 * runs preview or apply steps under the shared budget, and sends throttled progress.
	 */
	public static void tick(MinecraftServer server) {
		LinkedHashMap<UUID, Session> sessions = SESSIONS.get(server);
		if (sessions == null) return;
		long start = System.nanoTime();
		int work = 0;
		for (Iterator<Session> iterator = sessions.values().iterator(); iterator.hasNext();) {
			Session session = iterator.next();
			int workBefore = work;
			// Sessions are dropped once the player is no longer an allowed, connected level-4
			// operator, or after 15 minutes (900000 ms) without a command while no scan, preview or
			// apply is at work.
			if (!allowed(session.player) || System.currentTimeMillis() - session.touched > 900_000
				&& !Set.of("scanning", "previewing", "persisting", "running", "waiting_storage").contains(session.phase)) {
				cancel(session);
				iterator.remove();
				continue;
			}
			// Leaving the dimension during scanning or previewing cancels the run. cancel renews
			// the revision first, so this failed reply is built against the new value and is still
			// delivered.
			if (!session.player.method_51469().method_27983().method_29177().toString().equals(session.dimension)
				&& Set.of("scanning", "previewing").contains(session.phase)) {
				cancel(session);
				session.phase = "failed";
				session.message = "Dimension changed during preview; return and preview again";
				reply(session, session.requestId, "failed", summary(session));
			}
			// During replay a dimension change pauses the run instead of failing it; only chat
			// sessions get an unprompted notice.
			if (!session.player.method_51469().method_27983().method_29177().toString().equals(session.dimension)
				&& Set.of("running", "waiting_storage").contains(session.phase)) {
				session.phase = "paused";
				session.message = "Paused because the moderator changed dimension";
				if (session.requestId == null) reply(session, null, "ready", summary(session));
			}
			// work carries over between sessions, so once earlier sessions use both steps or the
			// nanosecond budget, later sessions get no step this tick.
			while (work < MAX_BLOCKS_PER_TICK && System.nanoTime() - start < TICK_BUDGET_NS
				&& Set.of("previewing", "running", "waiting_storage").contains(session.phase)) {
				long began = System.nanoTime();
				boolean preview = session.phase.equals("previewing");
				// Checked before every apply step. Storage that is not writable moves the run to
				// waiting_storage, and it continues on a later tick once writable() returns true.
				if (!preview && !runtime(session.player).writable()) {
					session.phase = "waiting_storage";
					session.message = "Paused for local evidence capacity; will recover automatically";
					break;
				}
				// Reaching the end sets readyAt; for a preview this starts the 120-second window
				// that apply and the buttons check.
				if (session.cursor >= session.plan.steps().size()) {
					session.phase = preview ? "ready" : "complete";
					session.readyAt = System.currentTimeMillis();
					session.message = preview ? "Preview ready. /logbook rewind apply " + session.plan.id() + " within 120 seconds; /logbook rewind page 1 shows changes" : "Rewind complete; applied=" + session.applied + ", skipped=" + session.skipped;
					reply(session, session.requestId, "ready", summary(session));
					break;
				}
				if (preview) {
					Preview result = inspect(session, session.plan.steps().get(session.cursor++));
					session.preview.add(result);
					// Unsupported rows are counted here once. applyOne returns early on them
					// without counting again, so skipped holds preview and apply skips together.
					if (result.restore == null) session.skipped++;
					if (result.overwrite) session.overwritten++;
				} else {
					// Setting running here is how waiting_storage clears once a step can go ahead.
					session.phase = "running";
					applyOne(session, session.preview.get(session.cursor++));
				}
				session.maxStepNs = Math.max(session.maxStepNs, System.nanoTime() - began);
				// workTicks counts ticks in which this session did at least one step: work still
				// equals workBefore only before its first step of the tick.
				if (work == workBefore) session.workTicks++;
				work++;
				session.maxWorkPerTick = Math.max(session.maxWorkPerTick, work - workBefore);
			}
			// Progress goes out at most once every 1000 ms per session while it is active.
			if (Set.of("previewing", "running", "waiting_storage").contains(session.phase)
				&& System.currentTimeMillis() - session.lastNotice >= 1000) {
				session.lastNotice = System.currentTimeMillis();
				reply(session, session.requestId, "progress", summary(session));
			}
		}
		// Move the first session to the end so sessions take turns at the shared tick budget.
		if (!sessions.isEmpty()) {
			UUID first = sessions.keySet().iterator().next();
			Session rotated = sessions.remove(first);
			sessions.put(first, rotated);
		}
	}
	/**
	 * Applies one preview row, rechecking the live state first. A row with a null restore, or
	 * whose state already matches, changes nothing and adds no count. A row whose current state
	 * now has method_31709, or whose structureId is set and whose state text moved since preview,
	 * adds one skip.
	 */
	private static void applyOne(Session session, Preview preview) {
		if (preview.restore == null) return;
		class_3218 world = session.player.method_51469();
		class_2338 target;
		String before = null;
		try {
			target = SableEvidence.blockTarget(world, preview.step);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			session.skipped++;
			return;
		}
		try {
			class_2680 current = world.method_8320(target);
			if (current.method_31709()) {
				session.skipped++;
				return;
			}
			if (current == preview.restore) return;
			// For rows with a structure id, the state text must still equal what preview recorded;
			// otherwise the block changed after preview and is left alone.
			if (!preview.step.structureId().isEmpty() && !CaptureHooks.state(current).equals(preview.current)) {
				session.skipped++;
				return;
			}
			before = CaptureHooks.state(current);
			// The write happens inside the scope from EnvironmentalCapture.suppress, closed by
			// try-with-resources even if it throws; the explicit rewind.block capture below
			// records the change.
			try (EnvironmentalCapture.Scope capture = EnvironmentalCapture.suppress()) {
				world.method_30092(target, preview.restore, 50, 0);
			}
			// Rereading after the write decides the outcome: "completed" with applied++ if the
			// state now equals restore, otherwise "observed" with skipped++.
			class_2680 after = world.method_8320(target);
			CaptureHooks.capture(session.player, "rewind.block",
				after == preview.restore ? "completed" : "observed",
				class_243.method_24953(target), CaptureHooks.block(after), 1L,
				"logbook:rewind", Map.of(
					"plan", session.plan.id(), "before", before, "after", CaptureHooks.state(after),
					"oldest_event", preview.step.oldestEvent(),
					"latest_event", preview.step.latestEvent(),
					"reversed_actions", Integer.toString(preview.step.actions()),
					"world_tick", Long.toString(world.method_8510())));
			if (after == preview.restore) session.applied++;
			else session.skipped++;
		} catch (RuntimeException | LinkageError e) {
			// before being set means the write was attempted, so the outcome is recorded as
			// unknown with whatever state can still be read. A failure while resolving before that
			// point records nothing.
			if (before != null) {
				String after = "unknown";
				try {
					after = CaptureHooks.state(world.method_8320(target));
				} catch (RuntimeException | LinkageError ignored) {}
				CaptureHooks.capture(session.player, "rewind.block", "observed",
					class_243.method_24953(target), "logbook:unknown", 1L,
					"logbook:rewind", Map.of(
						"plan", session.plan.id(), "before", before, "after", after,
						"requested", preview.step.restore(), "failure", "World callback threw; completion unknown",
						"world_tick", Long.toString(world.method_8510())));
			}
			// Any world failure stops the whole run; phase failed takes the session out of the
			// tick loop's active set.
			session.phase = "failed";
			session.message = "World callback failed; stopped after " + session.applied + " confirmed blocks";
			CaptureHooks.failure("rewind", e);
			reply(session, session.requestId, "failed", summary(session));
		}
	}
	/**
	 * Builds the text now but sends it through runtime.message. At send time the message is
	 * dropped if the player is no longer allowed or the revision changed; a progress message is
	 * also dropped if the phase has moved on. A null id gives chat text, anything else a
	 * "[logbook/1]" JSON envelope.
	 */
	private static void reply(Session session, String id, String state, Map<String, ?> payload) {
		class_2561 text = id == null
			? nativeReply(session, state, payload)
			: class_2561.method_43470("[logbook/1] " + Journal.JSON.toJson(Map.of("v", 1, "id", id, "state", state, "payload", payload)));
		String revision = session.revision, phase = session.phase;
		EvidenceRuntime runtime = runtime(session.player);
		if (runtime != null) runtime.message(() -> {
			if (!allowed(session.player) || !revision.equals(session.revision)
				|| (state.equals("progress") && !phase.equals(session.phase))) return;
			// The second argument is true only for chat progress updates; all other replies pass
			// false.
			session.player.method_7353(text, id == null && state.equals("progress"));
		});
	}
	/**
	 * Picks the chat layout: step rows, page footer, progress line, wand notice, or a general
	 * status block built from the session.
	 */
	private static class_2561 nativeReply(Session session, String state, Map<String, ?> payload) {
		if (state.equals("rewind_step")) return nativeStep(session, payload);
		if (state.equals("end")) return nativePageFooter(session, ((Number) payload.get("page")).intValue());
		if (state.equals("progress")) {
			var line = nativePrefix()
				.method_10852(class_2561.method_43470(nativePhase(session.phase)).method_27692(nativePhaseColor(session.phase)));
			if (session.phase.equals("waiting_storage"))
				return line.method_10852(class_2561.method_43470(" · resumes automatically when local storage recovers").method_27692(class_124.field_1080));
			line.method_10852(class_2561.method_43470(" · " + session.cursor + "/" + (session.plan == null ? 0 : session.plan.steps().size())).method_27692(class_124.field_1068));
			if (!session.phase.equals("previewing")) line.method_10852(class_2561.method_43470(" · applied "
				+ session.applied + " · skipped " + session.skipped).method_27692(class_124.field_1080));
			return line;
		}
		// Only wand replies include the "wand" key, so that key marks them.
		if (payload.containsKey("wand")) {
			var line = nativePrefix().method_10852(class_2561
				.method_43470(session.wand ? "Selection tool enabled" : "Selection tool disabled")
				.method_27692(session.wand ? class_124.field_1060 : class_124.field_1080));
			if (session.wand) {
				String notice = String.valueOf(payload.get("message"));
				// The default instruction text would otherwise appear twice, since the fixed help
				// line below says the same thing; only the fallback warning is added.
				if (!notice.startsWith("Hold a blaze rod."))
					line.method_10852(class_2561.method_43470("\n  " + notice).method_27692(class_124.field_1054));
				line.method_10852(class_2561.method_43470(
					"\n  Hold a blaze rod. Left click = first corner · right click = second corner")
					.method_27692(class_124.field_1075));
			} else line.method_10852(class_2561.method_43470(
				"\n  Normal block interactions are restored.").method_27692(class_124.field_1080));
			return line.method_10852(class_2561.method_43470("\n  "))
				.method_10852(nativeButton("First corner", "/logbook select first", "Select the block you are looking at (within 6 blocks)", class_124.field_1075)).method_27693(" ")
				.method_10852(nativeButton("Second corner", "/logbook select second", "Select the block you are looking at (within 6 blocks)", class_124.field_1075)).method_27693(" ")
				.method_10852(nativeButton(session.wand ? "Disable tool" : "Enable tool", "/logbook wand", "Toggle selection mode for your held blaze rod", class_124.field_1080));
		}
		var line = nativePrefix().method_10852(class_2561.method_43470(state.equals("failed") ? "Could not continue" : nativePhase(session.phase))
			.method_27692(state.equals("failed") ? class_124.field_1061 : nativePhaseColor(session.phase)));
		String message = String.valueOf(payload.get("message"));
		// Scanning, persisting and running show fixed wording instead of the latest progress text;
		// failures always show the payload message.
		if (!state.equals("failed")) message = switch (session.phase) {
			case "scanning" -> "Reading history for the selected area";
			case "persisting" -> "Saving the plan before restoring blocks";
			case "running" -> "Restoring blocks over multiple ticks";
			default -> message;
		};
		// In ready state the message line is left out, because the expiry notice below covers it.
		if (state.equals("failed") || !session.phase.equals("ready"))
			line.method_10852(class_2561.method_43470("\n  " + message).method_27692(state.equals("failed") ? class_124.field_1061 : class_124.field_1080));
		if (session.first != null || session.second != null || session.phase.equals("selecting"))
			appendNativeSelection(line, session);
		if (session.plan != null) {
			line.method_10852(class_2561.method_43470("\n  Blocks: " + session.plan.steps().size()
				+ " · " + (session.phase.equals("ready") ? "checked" : "processed") + ": " + session.cursor).method_27692(class_124.field_1080));
			line.method_10852(class_2561.method_43470(" · applied: " + session.applied).method_27692(class_124.field_1060))
				.method_10852(class_2561.method_43470(" · skipped: " + session.skipped).method_27692(session.skipped > 0 ? class_124.field_1054 : class_124.field_1080));
			if (session.overwritten > 0)
				line.method_10852(class_2561.method_43470("\n  " + session.overwritten
					+ " current block states differ from the logged result and may be overwritten.").method_27692(class_124.field_1065));
			if (session.plan.unsupported() > 0)
				line.method_10852(class_2561.method_43470("\n  Unsupported evidence: " + session.plan.unsupported()
					+ "; these events cannot be restored.").method_27692(class_124.field_1054));
			if (session.phase.equals("ready")) {
				// Integer division floors elapsed seconds: after 45,500 ms, 45 is used and 75 s
				// remain; past 120 s the value clamps to 0 and the expiry text appears.
				long remaining = Math.max(0L, 120L - (System.currentTimeMillis() - session.readyAt) / 1000L);
				line.method_10852(class_2561.method_43470(remaining > 0
					? "\n  Review the changes before applying. Preview expires in " + remaining + "s."
					: "\n  Preview expired. Create a new preview before applying.")
					.method_27692(remaining > 0 ? class_124.field_1080 : class_124.field_1054));
			}
		}
		appendNativeControls(line, session);
		return line;
	}
	private static net.minecraft.class_5250 nativePrefix() {
		return class_2561.method_43470("[Logbook rewind] ").method_27692(class_124.field_1062);
	}
	/**
	 * Scans at most the first 41 inventory slots, fewer if method_5439 reports fewer.
	 */
	private static boolean nativeHasRod(Session session) {
		for (int slot = 0; slot < Math.min(41, session.player.method_31548().method_5439()); slot++)
			if (session.player.method_31548().method_5438(slot).method_31574(class_1802.field_8894)) return true;
		return false;
	}
	/**
	 * Unknown phase values are shown as they are.
	 */
	private static String nativePhase(String phase) {
		return switch (phase) {
			case "selecting" -> "Selection";
			case "scanning" -> "Reading history";
			case "previewing" -> "Checking blocks";
			case "ready" -> "Preview ready";
			case "persisting" -> "Saving plan";
			case "running" -> "Rewinding";
			case "waiting_storage" -> "Waiting for local storage";
			case "paused" -> "Paused";
			case "complete" -> "Rewind complete";
			case "cancelled" -> "Rewind cancelled";
			case "failed" -> "Rewind stopped";
			default -> phase;
		};
	}
	private static class_124 nativePhaseColor(String phase) {
		return switch (phase) {
			case "ready", "complete" -> class_124.field_1060;
			case "paused", "waiting_storage", "cancelled" -> class_124.field_1054;
			case "failed" -> class_124.field_1061;
			default -> class_124.field_1075;
		};
	}
	/**
	 * A bracketed label whose click action carries the command and whose hover text shows the
	 * hint, the command and usage advice.
	 */
	private static net.minecraft.class_5250 nativeButton(String label, String command, String hint, class_124 color) {
		return class_2561.method_43470("[" + label + "]").method_27692(color)
			.method_27694(style -> style
				.method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11745, command))
				.method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
					class_2561.method_43470(hint + "\n" + command + "\nClick to prepare the command; press Enter to run it."))));
	}
	/**
	 * Sizes are computed as longs from the absolute corner differences plus one. The pairwise
	 * check keeps each product small: every axis is at most 32,768, so x·y·z fits in a long.
	 * 100×100×4 = 40,000 is flagged as over the limit, the same rule preview enforces.
	 */
	private static void appendNativeSelection(net.minecraft.class_5250 line, Session session) {
		line.method_10852(class_2561.method_43470("\n  First: "
				+ (session.first == null ? "not selected" : session.first.method_23854())
				+ " · second: "
				+ (session.second == null ? "not selected" : session.second.method_23854()))
			.method_27692(class_124.field_1068));
		line.method_10852(class_2561.method_43470("\n  " + session.dimension).method_27692(class_124.field_1063));
		if (session.first != null && session.second != null) {
			long x = Math.abs((long) session.first.method_10263() - session.second.method_10263()) + 1;
			long y = Math.abs((long) session.first.method_10264() - session.second.method_10264()) + 1;
			long z = Math.abs((long) session.first.method_10260() - session.second.method_10260()) + 1;
			boolean tooLarge = x > 32768L || y > 32768L
				|| z > 32768L || x * y > 32768L
				|| x * y * z > 32768L;
			line.method_10852(class_2561.method_43470(" · " + x + " × " + y + " × " + z + (tooLarge
				? " · exceeds 32768-block limit" : " · " + x * y * z + " blocks"))
				.method_27692(tooLarge ? class_124.field_1054 : class_124.field_1080));
		}
	}
	/**
	 * Offers buttons that depend on the phase: review when preview rows exist, apply inside the
	 * 120-second window, pause, resume, and then either cancel, a new preview, or corner
	 * selection.
	 */
	private static void appendNativeControls(net.minecraft.class_5250 line, Session session) {
		line.method_10852(class_2561.method_43470("\n  "));
		if (session.plan != null && !session.preview.isEmpty())
			line.method_10852(nativeButton("Review changes", "/logbook rewind page 1",
				"Inspect the current preview; hover each row for full states and reasons", class_124.field_1075)).method_27693(" ");
		if (session.phase.equals("ready") && session.plan != null
			&& System.currentTimeMillis() - session.readyAt <= 120_000)
			line.method_10852(nativeButton("Apply preview", "/logbook rewind apply " + session.plan.id(),
				"Apply this exact preview. Unmatched current states may be overwritten. Completed changes are recorded.", class_124.field_1065)).method_27693(" ");
		if (Set.of("running", "waiting_storage").contains(session.phase))
			line.method_10852(nativeButton("Pause", "/logbook rewind pause", "Pause future work; completed changes remain", class_124.field_1054)).method_27693(" ");
		if (session.phase.equals("paused"))
			line.method_10852(nativeButton("Resume", "/logbook rewind resume", "Return to the selected dimension before resuming", class_124.field_1060)).method_27693(" ");
		if (Set.of("scanning", "previewing", "persisting", "running", "waiting_storage", "paused").contains(session.phase))
			line.method_10852(nativeButton("Cancel", "/logbook rewind cancel", "Stop future work; completed changes remain recorded", class_124.field_1061));
		else if (session.first != null && session.second != null)
			line.method_10852(nativeButton("New preview", "/logbook rewind preview ", "Add time/player filters, for example since=2h player=Name. Previewing changes no blocks.", class_124.field_1075));
		else line.method_10852(nativeButton("First corner", "/logbook select first", "Select the block you are looking at (within 6 blocks)", class_124.field_1075)).method_27693(" ")
			.method_10852(nativeButton("Second corner", "/logbook select second", "Select the block you are looking at (within 6 blocks)", class_124.field_1075));
	}
	/**
	 * Label order is SKIP when restore is null, then NO CHANGE when the preview-time text equals
	 * the restore text, then OVERWRITE, then RESTORE. The full states and reason go into the hover
	 * text.
	 */
	private static class_2561 nativeStep(Session session, Map<String, ?> row) {
		int number = ((Number) row.get("row")).intValue();
		Preview preview = session.preview.get(number - 1);
		RewindPlan.Position position = preview.step.position();
		boolean unchanged = preview.restore != null && preview.current.equals(preview.step.restore());
		String label = preview.restore == null ? "SKIP" : unchanged ? "NO CHANGE"
			: preview.overwrite ? "OVERWRITE" : "RESTORE";
		class_124 color = preview.restore == null ? class_124.field_1054
			: unchanged ? class_124.field_1080 : preview.overwrite ? class_124.field_1065 : class_124.field_1060;
		var line = class_2561.method_43470("#" + number + " ").method_27692(class_124.field_1063)
			.method_10852(class_2561.method_43470(label).method_27692(color))
			.method_10852(class_2561.method_43470(" · " + position.x() + ", " + position.y() + ", " + position.z()
				+ " · " + nativeBlockName(preview.current) + " → " + nativeBlockName(preview.step.restore()))
				.method_27692(class_124.field_1068));
		String detail = "Current at preview: " + preview.current + "\nRestore: " + preview.step.restore()
			+ "\nLatest logged: " + preview.step.latestLogged() + "\n" + preview.reason + "\nSelected actions: "
			+ preview.step.actions() + "\nThis row describes the preview snapshot; it does not change blocks.";
		return line.method_27694(style -> style.method_10949(new net.minecraft.class_2568(
			net.minecraft.class_2568.class_5247.field_24342, class_2561.method_43470(detail))));
	}
	/**
	 * Shows the first token of a state, drops a "minecraft:" prefix (10 characters), and cuts
	 * names longer than 64 to 61 characters plus "...", 64 in total.
	 */
	private static String nativeBlockName(String state) {
		int space = state.indexOf(' ');
		String name = space < 0 ? state : state.substring(0, space);
		if (name.startsWith("minecraft:")) name = name.substring(10);
		return name.length() > 64 ? name.substring(0, 61) + "..." : name;
	}
	/**
	 * Uses the same ceil(size/50) page count as page. Previous and Next appear only when such a
	 * page exists, and Apply only inside the 120-second window.
	 */
	private static class_2561 nativePageFooter(Session session, int page) {
		int pages = Math.max(1, (session.preview.size() + 49) / 50);
		var line = nativePrefix().method_10852(class_2561
			.method_43470("Changes · page " + page + "/" + pages + " · hover a row for details")
			.method_27692(class_124.field_1080));
		if (page > 1) line.method_27693(" ").method_10852(nativeButton("Previous", "/logbook rewind page " + (page - 1),
			"Review the previous 50 rows of the current preview", class_124.field_1075));
		if (page < pages) line.method_27693(" ").method_10852(nativeButton("Next", "/logbook rewind page " + (page + 1),
			"Review the next 50 rows of the current preview", class_124.field_1075));
		if (session.phase.equals("ready") && session.plan != null
			&& System.currentTimeMillis() - session.readyAt <= 120_000)
			line.method_27693(" ").method_10852(nativeButton("Apply preview", "/logbook rewind apply " + session.plan.id(),
				"Apply this exact preview; changed current block states may be overwritten", class_124.field_1065));
		return line;
	}
	/**
	 * Removes the server's entry and cancels every session job; cancel also renews each revision,
	 * so queued replies are dropped.
	 */
	public static void stop(MinecraftServer server) {
		LinkedHashMap<UUID, Session> sessions = SESSIONS.remove(server);
		if (sessions != null) sessions.values().forEach(RewindCommands::cancel);
	}
}
