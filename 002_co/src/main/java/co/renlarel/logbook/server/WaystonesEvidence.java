/*
 * Records Waystones teleports and waystone activations as evidence, through Balm's event bus and
 * reflection. install works out which API shape is present: without the legacy context class it is
 * modern, and modern uses the Complete event when it exists, otherwise Post. One listener serves
 * both event types and captures only for a confirmed player on this server, on the server thread,
 * while active still names that server. The outcome is written to the coverage map, and stop
 * clears active so the listeners record nothing.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/** Records completed Waystones teleports and waystone activations via Balm public events. */
public final class WaystonesEvidence {
	/**
	 * Listeners registered here are never removed; comparing this field with their own server is
	 * what turns them off after stop, a failure or a newer install.
	 */
	private static volatile MinecraftServer active;

	public static void install(MinecraftServer server) {
		try {
			ClassLoader loader = WaystonesEvidence.class.getClassLoader();
			// Loaded without initialization; a missing class goes to the unavailable branch below.
			Class<?> balm = Class.forName("net.blay09.mods.balm.api.Balm", false, loader);
			Class<?> events = Class.forName("net.blay09.mods.balm.api.event.BalmEvents", false, loader);
			Class<?> legacyContext = null;
			// The absence of this legacy class marks the modern API, so a missing class here is
			// not an error.
			try { legacyContext = Class.forName("net.blay09.mods.waystones.api.IWaystoneTeleportContext", false, loader); }
			catch (ClassNotFoundException newerApi) {}
			boolean modern = legacyContext == null;
			String api = "net.blay09.mods.waystones.api.";
			String eventApi = api + (modern ? "event." : "");
			Class<?> completeType = null;
			// A modern API without Complete falls back to Post.
			if (modern) try { completeType = Class.forName(eventApi + "WaystoneTeleportEvent$Complete", false, loader); } catch (ClassNotFoundException ignored) {}
			boolean complete = completeType != null;
			Class<?> post = complete ? completeType : Class.forName(eventApi + "WaystoneTeleportEvent$Post", false, loader);
			Class<?> activation = Class.forName(eventApi + "WaystoneActivatedEvent", false, loader);
			Class<?> context = modern ? Class.forName(api + "WaystoneTeleportContext", false, loader) : legacyContext;
			Class<?> stone = Class.forName(api + (modern ? "Waystone" : "IWaystone"), false, loader);
			Method getContext = post.getMethod("getContext");
			// Null handles mark lookups this variant never uses: getTeleported is only for Post,
			// getCost only for the legacy API.
			Method getTeleported = complete ? null : post.getMethod("getTeleportedEntities");
			Method getEntity = context.getMethod("getEntity");
			Method getTarget = context.getMethod("getTargetWaystone");
			Method getFrom = context.getMethod("getFromWaystone");
			Method getCost = modern ? null : context.getMethod("getXpCost");
			Method getPrimary = complete ? post.getMethod("getPrimaryResult") : null;
			Class<?> result = complete ? Class.forName(api + "EntityTeleportResult", false, loader) : null;
			Method success = complete ? result.getMethod("isSuccessful") : null;
			Method resultEntity = complete ? result.getMethod("entity") : null;
			Method getPlayer = activation.getMethod("getPlayer");
			Method getStone = activation.getMethod("getWaystone");
			Method id = stone.getMethod("getWaystoneUid");
			Method dimension = stone.getMethod("getDimension");
			Method position = stone.getMethod("getPos");
			Method owner = stone.getMethod("getOwnerUid");
			Object bus = balm.getMethod("getEvents").invoke(null);
			Method register = events.getMethod("onEvent", Class.class, Consumer.class);
			// Set before registration so events that fire at once are accepted.
			active = server;
			Consumer<Object> listener = event -> {
				if (active != server) return;
				// An off-thread callback is counted as rejected and marks coverage degraded
				// without capturing.
				if (!server.method_18854()) { CaptureHooks.rejected(server); OptionalIntegrations.coverage.put("waystones", "degraded: off-thread callback skipped"); return; }
				try {
					boolean teleport = post.isInstance(event);
					Object ctx = teleport ? getContext.invoke(event) : null;
					Object p = teleport ? getEntity.invoke(ctx) : getPlayer.invoke(event);
					// Skips non-player entities and players of another server.
					if (!(p instanceof class_3222 player) || player.method_5682() != server) return;
					if (teleport) {
						if (!complete) {
							List<?> moved = (List<?>) getTeleported.invoke(event);
							boolean included = false;
							// Post variant: the player, compared by identity, must be among the
							// first 32 moved entities.
							for (int i = 0; i < Math.min(32, moved.size()); i++) if (moved.get(i) == player) { included = true; break; }
							if (!included) return;
						} else {
							Optional<?> primary = (Optional<?>) getPrimary.invoke(event);
							// Complete variant: the primary result must be present, successful and
							// for this same player.
							if (primary.isEmpty() || !Boolean.TRUE.equals(success.invoke(primary.get())) || resultEntity.invoke(primary.get()) != player) return;
						}
					}
					Object target = teleport ? getTarget.invoke(ctx) : getStone.invoke(event);
					if (target == null) return;
					// The recorded position is the target waystone's.
					class_2338 pos = (class_2338) position.invoke(target);
					String dim = ((class_5321<?>) dimension.invoke(target)).method_29177().toString();
					Map<String, String> data = new LinkedHashMap<>();
					data.put("waystone_id", String.valueOf(id.invoke(target)));
					data.put("owner_id", String.valueOf(owner.invoke(target)));
					data.put("ownership_is_not_attribution", "true");
					data.put("position_kind", "target waystone; actual landing position may differ");
					if (teleport) {
						Object from = getFrom.invoke(ctx);
						// The source waystone may arrive as an Optional, a plain object or null.
						if (from instanceof Optional<?> optional) from = optional.orElse(null);
						if (from != null) data.put("from_waystone_id", String.valueOf(id.invoke(from)));
						if (getCost != null) data.put("xp_cost", String.valueOf(getCost.invoke(ctx)));
						else data.put("cost_evidence", "Modern requirements are not enumerated; no XP-only cost is inferred");
					}
					data.put("event_variant", modern ? complete ? "api.event.Complete primary result" : "api.event.Post moved entities" : "legacy api.Post moved entities");
					CaptureHooks.observed.add("waystones:public_post_event");
					EvidenceRuntime runtime = IServerProxy.of(server).getEvidence();
					// Without a runtime nothing is captured, but the observed marker above is
					// still added.
					if (runtime != null) runtime.capture(new Evidence.Capture(System.currentTimeMillis(), player.method_5845(),
						player.method_7334().getName(), CaptureHooks.actorKind(player),
						teleport ? "waystones.teleport" : "waystones.activate", "completed", dim,
						pos.method_10263(), pos.method_10264(), pos.method_10260(), "waystones:waystone", 1,
						"waystones:public_post_event", data), false);
				} catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
					// Any failure clears active, which disables both listeners of this install.
					active = null;
					CaptureHooks.failure(server, "waystones", ex);
					OptionalIntegrations.coverage.put("waystones", "disabled after callback failure");
				}
			};
			// The same listener is used for both types; post.isInstance tells them apart.
			register.invoke(bus, post, listener);
			register.invoke(bus, activation, listener);
			OptionalIntegrations.coverage.put("waystones", "active: " + (modern ? complete ? "21.1 Complete primary result" : "21.1 Post moved entities" : "14.x Post moved entities") + " and activation; owner separate from actor");
		} catch (ClassNotFoundException e) {
			OptionalIntegrations.coverage.put("waystones", "unavailable: Waystones/Balm API absent (Wraith Waystones is a different mod)");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Incompatible APIs leave the integration disabled, with the exception class recorded
			// in coverage and logged.
			active = null;
			OptionalIntegrations.coverage.put("waystones", "disabled: API incompatible (" + e.getClass().getSimpleName() + ")");
			LoggerFactory.getLogger("Logbook").warn("Waystones integration unavailable", e);
		}
	}

	public static void stop() { active = null; }
}
