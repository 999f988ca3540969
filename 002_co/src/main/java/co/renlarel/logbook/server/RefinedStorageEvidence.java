/*
 * Records item and fluid transfers reported by two optional storage APIs, which are found through
 * reflection. install resolves each API on its own, keeps the Method handles in static fields and
 * writes one coverage entry per API. networkLevel and item also act as the on/off switches for the
 * legacy and modern paths. legacy and modern take a transfer's request and return values, keep
 * only committed actions, work out an amount, build the shared metadata and call emit. A capture
 * failure nulls that path's switch, so later calls return at once.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3611;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Reflection-backed Refined Storage evidence; absent APIs downgrade to labeled coverage. */
public final class RefinedStorageEvidence {
	/**
	 * Both paths read this once per call. It is set even when neither API resolves.
	 */
	private static volatile MinecraftServer active;
	/**
	 * Only networkLevel and item are checked before use. The remaining handles are read only while
	 * their path's switch is non-null.
	 */
	private static Method networkLevel, networkPosition, fluidAmount, stackFluid, item, fluid, actorName;
	private static Class<?> itemResource, fluidResource;

	public static void install(MinecraftServer server) {
		active = server;
		ClassLoader loader = RefinedStorageEvidence.class.getClassLoader();
		try {
			Class<?> network = Class.forName("com.refinedmods.refinedstorage.api.network.INetwork", false, loader);
			Class<?> fluidStack = Class.forName("net.minecraftforge.fluids.FluidStack", false, loader);
			networkLevel = network.getMethod("getLevel");
			networkPosition = network.getMethod("getPosition");
			fluidAmount = fluidStack.getMethod("getAmount");
			stackFluid = fluidStack.getMethod("getFluid");
			OptionalIntegrations.coverage.put("refinedstorage1",
					"active API; PERFORM network return values, initiator unavailable; hook report determines injection");
		} catch (ClassNotFoundException e) {
			// Nulling networkLevel alone disables legacy, because no other handle is read while it
			// is null.
			networkLevel = null;
			OptionalIntegrations.coverage.put("refinedstorage1", "unavailable: RS 1/Forge API absent");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			networkLevel = null;
			OptionalIntegrations.coverage.put("refinedstorage1", "disabled: incompatible API");
		}
		try {
			String root = "com.refinedmods.refinedstorage.";
			itemResource = Class.forName(root + "common.support.resource.ItemResource", false, loader);
			fluidResource = Class.forName(root + "common.support.resource.FluidResource", false, loader);
			item = itemResource.getMethod("item");
			fluid = fluidResource.getMethod("fluid");
			actorName = Class.forName(root + "api.storage.Actor", false, loader).getMethod("getName");
			OptionalIntegrations.coverage.put("refinedstorage2",
					"active API; EXECUTE root return values, name-only actor retained as metadata; hook report determines"
							+ " injection");
		} catch (ClassNotFoundException e) {
			item = null;
			OptionalIntegrations.coverage.put("refinedstorage2", "unavailable: RS 2 API absent");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			item = null;
			OptionalIntegrations.coverage.put("refinedstorage2", "disabled: incompatible API");
		}
	}

	public static void stop() {
		active = null;
		networkLevel = null;
		item = null;
	}

	public static void legacy(Object network, Object requested, int requestedAmount, Object action, Object returned,
			boolean input, boolean fluidType) {
		MinecraftServer server = active;
		// Only an enum action named PERFORM with a positive request gets past this point. Any
		// other mode or a non-enum action returns without a capture.
		if (server == null || networkLevel == null || requestedAmount <= 0 || !(action instanceof Enum<?> mode)
				|| !mode.name().equals("PERFORM"))
			return;
		try {
			// The thread check sits inside the try, but a false result returns before any
			// reflective call.
			if (!server.method_18854()) {
				CaptureHooks.rejected(server);
				return;
			}
			// The network's level must be a class_3218 owned by this server. Any other value drops
			// the transfer.
			if (!(networkLevel.invoke(network) instanceof class_3218 world) || world.method_8503() != server) return;
			long transferred;
			String id;
			if (fluidType) {
				// For fluids the returned stack's amount is taken as the transferred quantity, or
				// 0 when it is null. A withdrawal with nothing returned stops here, and an insert
				// takes its id from the requested stack.
				transferred = returned == null ? 0 : ((Number) fluidAmount.invoke(returned)).longValue();
				if (!input && transferred <= 0)
					return;
				id = class_7923.field_41173.method_10221((class_3611) stackFluid.invoke(input ? requested : returned)).toString();
			} else {
				// The item path needs a non-empty requested stack. A non-stack return falls back
				// to class_1799.field_8037 before its count is read.
				if (!(requested instanceof class_1799 requestedStack) || requestedStack.method_7960()) return;
				class_1799 returnedStack = returned instanceof class_1799 s ? s : class_1799.field_8037;
				transferred = returnedStack.method_7947();
				id = CaptureHooks.item(input ? requestedStack : returnedStack);
			}
			// For inserts the return is the remainder, so 64 requested with 10 returned records
			// 54. For extracts the return is the amount taken. Any result outside
			// 1..requestedAmount is dropped.
			long amount = input ? requestedAmount - transferred : transferred;
			if (amount <= 0 || amount > requestedAmount) return;
			class_2338 position = (class_2338) networkPosition.invoke(network);
			// The unit follows the transfer kind: millibuckets for fluids and items for stacks.
			Map<String, String> metadata = metadata(requestedAmount, amount, fluidType ? "millibuckets" : "items");
			metadata.put("quantity_semantics", input ? "RS 1 PERFORM requested minus returned remainder"
					: "RS 1 PERFORM returned extracted stack amount");
			metadata.put("actor_source", "Network method has no initiator; owner and nearby players are not attributed");
			metadata.put("position_kind", "network controller; source/destination storage can be remote");
			emit(server, input ? "refinedstorage.deposit" : "refinedstorage.withdraw", id, amount, "refinedstorage:network_v1",
					world.method_27983().method_29177().toString(), position.method_10263(), position.method_10264(),
					position.method_10260(), metadata);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Any failure in this path disables legacy for the rest of this install.
			networkLevel = null;
			CaptureHooks.failure(server, "refinedstorage1", e);
			OptionalIntegrations.coverage.put("refinedstorage1", "disabled after capture failure");
		}
	}

	public static void modern(Object resource, long requested, Object action, Object actorObject, long transferred,
			boolean input) {
		MinecraftServer server = active;
		// transferred must lie in 1..requested, so 32 requested with 40 transferred is dropped,
		// and only enum actions named EXECUTE count.
		if (server == null || item == null || transferred <= 0 || transferred > requested
				|| !(action instanceof Enum<?> mode) || !mode.name().equals("EXECUTE"))
			return;
		// This check runs outside the try, so an off-thread call is rejected without disabling the
		// path.
		if (!server.method_18854()) {
			CaptureHooks.rejected(server);
			return;
		}
		try {
			String id, unit;
			// The resource kind decides both the registry used for the id and the unit label.
			if (itemResource.isInstance(resource)) {
				id = class_7923.field_41178.method_10221((class_1792) item.invoke(resource)).toString();
				unit = "items";
			} else if (fluidResource.isInstance(resource)) {
				id = class_7923.field_41173.method_10221((class_3611) fluid.invoke(resource)).toString();
				unit = "RS platform fluid units";
			} else {
				// An unknown resource kind is counted as rejected but leaves the path enabled.
				CaptureHooks.rejected(server);
				OptionalIntegrations.coverage.put("refinedstorage2",
						"degraded: unsupported custom resource type skipped; item/fluid observers remain active");
				return;
			}
			Map<String, String> metadata = metadata(requested, transferred, unit);
			metadata.put("quantity_semantics", input ? "RS 2 root EXECUTE return: accepted by storage or root insertion listener"
					: "RS 2 root EXECUTE return: extracted amount");
			metadata.put("actor_source", "Public storage actor exposes a label without a stable UUID; label is not verified attribution");
			// The label is kept only when getName returns a String, and it is cut to at most 128
			// characters. A throwing getName disables the whole path.
			if (actorObject != null && actorName.invoke(actorObject) instanceof String name)
				metadata.put("reported_actor_label", name.substring(0, Math.min(128, name.length())));
			metadata.put("position_kind", "Root storage API has no world/position; coordinates are placeholders");
			// This API provides no location, so the dimension is fixed to logbook:unknown and the
			// coordinates are 0.
			emit(server, input ? "refinedstorage.deposit" : "refinedstorage.withdraw", id, transferred,
					"refinedstorage:root_v2", "logbook:unknown", 0, 0, 0, metadata);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Any failure in this path disables modern for the rest of this install.
			item = null;
			CaptureHooks.failure(server, "refinedstorage2", e);
			OptionalIntegrations.coverage.put("refinedstorage2", "disabled after capture failure");
		}
	}

	private static Map<String, String> metadata(long requested, long transferred, String unit) {
		// Insertion order fixes the key order: requested, transferred, unit, components, then any
		// keys the caller adds.
		Map<String, String> metadata = new LinkedHashMap<>();
		metadata.put("requested", Long.toString(requested));
		metadata.put("transferred", Long.toString(transferred));
		metadata.put("unit", unit);
		metadata.put("components", "not captured; equal registry IDs may carry different components");
		return metadata;
	}

	private static void emit(MinecraftServer server, String type, String object, long amount, String source,
			String dimension, double x, double y, double z, Map<String, String> metadata) {
		// The source is marked as observed before the runtime lookup, so it counts even when
		// nothing is stored.
		CaptureHooks.observed.add(source);
		EvidenceRuntime runtime = IServerProxy.of(server).getEvidence();
		if (runtime != null)
			runtime.capture(new Evidence.Capture(System.currentTimeMillis(), "", "", "unknown", type, "completed", dimension,
					x, y, z, object, Math.min(amount, 9007199254740991L), source, metadata), false);
	}
}
