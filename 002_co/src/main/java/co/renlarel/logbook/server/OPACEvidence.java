/*
 * Hooks an optional claims mod's public tracker through reflection alone and turns each tracker
 * notification into an evidence capture. install resolves the API classes and the claim getters,
 * fetches the server's claims-manager tracker and registers a dynamic proxy as its listener. The
 * proxy then runs on every notification. The volatile active field is shared by install, stop and
 * the proxy. The proxy acts only while active still holds the server it was built for, so stop or
 * a failed callback silences it without unregistering it. Status goes to the shared coverage map.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import telvarel.logbook.IServerProxy;

import net.minecraft.server.MinecraftServer;

/** Best-effort server-side Open Parties and Claims integration. */
public final class OPACEvidence {
	/**
	 * The server the registered proxy may report for. A proxy compares this field with its own
	 * captured server, so null, or an install for a different server, makes every earlier proxy
	 * ignore its notifications.
	 */
	private static volatile MinecraftServer active;

	public static void install(final MinecraftServer server) {
		try {
			ClassLoader loader = OPACEvidence.class.getClassLoader();
			// Loading with initialize=false only checks that a class is present. A
			// ClassNotFoundException from any of these lookups lands in the unavailable branch,
			// and other reflection errors land in the disabled branch.
			Class<?> apiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI", false, loader);
			Class<?> managerClass = Class.forName("xaero.pac.common.server.claims.api.IServerClaimsManagerAPI", false,
					loader);
			Class<?> trackerClass = Class.forName("xaero.pac.common.claims.tracker.api.IClaimsManagerTrackerRegisterAPI",
					false, loader);
			Class<?> listenerClass = Class.forName("xaero.pac.common.claims.tracker.api.IClaimsManagerListenerAPI",
					false, loader);
			Class<?> claimClass = Class.forName("xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI", false,
					loader);

			// The three claim getters are resolved here, so a missing method makes install fail
			// instead of each callback.
			Method owner = claimClass.getMethod("getPlayerId");
			Method sub = claimClass.getMethod("getSubConfigIndex");
			Method forced = claimClass.getMethod("isForceloadable");
			// The static get(MinecraftServer) call returns the per-server API, and getTracker on
			// its claims manager returns the object that accepts listeners.
			Object api = apiClass.getMethod("get", MinecraftServer.class).invoke(null, server);
			Object registrar = managerClass.getMethod("getTracker").invoke(apiClass
					.getMethod("getServerClaimsManager").invoke(api));

			// This is set before registration so that the proxy already accepts notifications that
			// arrive as soon as it is registered.
			active = server;
			Object listener = Proxy.newProxyInstance(loader, new Class<?>[] { listenerClass }, (proxy, method, args) -> {
				// Object methods are answered locally, with identity equality, so the tracker can
				// hash, compare or print the proxy without reaching the capture path.
				if (method.getDeclaringClass() == Object.class)
					return switch (method.getName()) {
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> "Logbook OPAC listener";
					};
				// This is a stale proxy after stop, after a callback failure or after an install
				// for another server.
				if (active != server)
					return null;
				// If method_18854 returns false, the notification counts as rejected and is not
				// captured, and the coverage entry is downgraded to off-thread.
				if (!server.method_18854()) {
					CaptureHooks.rejected(server);
					OptionalIntegrations.coverage.put("openpac", "degraded: off-thread notification skipped");
					return null;
				}
				try {
					Map<String, String> metadata = new LinkedHashMap<>();
					metadata.put("actor_source", "Public tracker does not identify the initiator; owner is not actor");
					metadata.put("notification", method.getName());
					String type = "openpac.scope_change";
					double x = 0;
					double z = 0;
					// The chunk index is turned into the chunk's minimum block corner, so chunk
					// (-3, 5) gives x=-48.0 and z=80.0.
					if (method.getName().equals("onChunkChange")) {
						int cx = (Integer) args[1], cz = (Integer) args[2];
						x = cx * 16.0D;
						z = cz * 16.0D;
						type = "openpac.claim_change";
						metadata.put("chunk_x", Integer.toString(cx));
						metadata.put("chunk_z", Integer.toString(cz));
						metadata.put("position_kind", "chunk minimum; y not applicable");
						Object claim = args[3];
						// A null claim means the chunk ended up unclaimed, so fixed placeholders
						// stand in for the three getter results.
						metadata.put("owner_after", claim == null ? "unclaimed" : String.valueOf(owner.invoke(claim)));
						metadata.put("subconfig_after", claim == null ? "none" : String.valueOf(sub.invoke(claim)));
						metadata.put("forceload_after", claim == null ? "false" : String.valueOf(forced.invoke(claim)));
					} else {
						metadata.put("position_kind", "scope notification; zero coordinates are placeholders");
						// Other notifications keep zero coordinates. Region values are stored only
						// when at least three arguments arrive.
						if (args.length >= 3) {
							metadata.put("region_x", String.valueOf(args[1]));
							metadata.put("region_z", String.valueOf(args[2]));
						}
					}
					EvidenceRuntime runtime = IServerProxy.of(server).getEvidence();
					// The source is marked as observed even when no evidence runtime exists, so it
					// records that the hook fired, not that anything was stored.
					CaptureHooks.observed.add("openpac:public_tracker");
					// Name and id stay empty and the actor kind stays unknown because the
					// notification carries no initiator. args[0] fills the dimension slot, y is 0
					// and the count is 1.
					if (runtime != null)
						runtime.capture(new Evidence.Capture(System.currentTimeMillis(), "", "", "unknown", type,
								"observed", String.valueOf(args[0]), x, 0, z, "openpartiesandclaims:claim", 1,
								"openpac:public_tracker", metadata), false);
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					CaptureHooks.rejected(server);
					// One failing callback clears active, which mutes this proxy until the next
					// install.
					active = null;
					OptionalIntegrations.coverage.put("openpac", "disabled after callback failure");
					org.slf4j.LoggerFactory.getLogger("Logbook").error("OPAC evidence integration disabled", e);
				}
				return null;
			});
			// Registration comes last, so a failed lookup earlier leaves no listener registered.
			trackerClass.getMethod("register", listenerClass).invoke(registrar, listener);
			OptionalIntegrations.coverage.put("openpac",
					"active public claim/region/dimension notifications; initiator unavailable; no ownership attribution");
		} catch (ClassNotFoundException e) {
			OptionalIntegrations.coverage.put("openpac", "unavailable: mod/API absent");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// active may already be set if register threw, so it is cleared to keep the
			// unregistered proxy inert.
			active = null;
			OptionalIntegrations.coverage.put("openpac",
					"disabled: public tracker unavailable (" + e.getClass().getSimpleName() + ")");
			org.slf4j.LoggerFactory.getLogger("Logbook").warn("OPAC tracker unavailable", e);
		}
	}

	/**
	 * The listener stays registered with the tracker but returns straight away from now on.
	 */
	public static void stop() {
		active = null;
	}
}
