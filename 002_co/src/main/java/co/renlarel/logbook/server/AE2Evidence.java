/*
 * Records AE2 network-storage transfers as evidence, using API methods that install resolves once
 * by reflection. transfer returns at once while server or player is null, so a missing or
 * incompatible API, a call to stop, or a capture failure all switch capture off. A transfer whose
 * source yields a class_3222 goes through CaptureHooks.capture at that actor's position. Any other
 * transfer is written straight to the evidence runtime, using the host machine's dimension and
 * block coordinates when they resolve.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.IntegrationStatus;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class AE2Evidence {
    /**
     * Cached reflective handles used by transfer; player also acts as the on/off switch, since
     * transfer checks only it before invoking all eight.
     */
    private static Method player, machine, node, level, owner, id, unit, amountPerUnit;
    private static volatile MinecraftServer server;

    public static void install(MinecraftServer current) {
        server = current;
        try {
            ClassLoader loader = AE2Evidence.class.getClassLoader();
            // Classes load with initialize=false. A missing class lands in the first catch and is
            // reported as unavailable; a present class lacking a method lands in the second catch
            // and is reported as incompatible.
            Class<?> source = Class.forName("appeng.api.networking.security.IActionSource", false, loader);
            Class<?> host = Class.forName("appeng.api.networking.security.IActionHost", false, loader);
            Class<?> grid = Class.forName("appeng.api.networking.IGridNode", false, loader);
            Class<?> key = Class.forName("appeng.api.stacks.AEKey", false, loader);
            player = source.getMethod("player");
            machine = source.getMethod("machine");
            node = host.getMethod("getActionableNode");
            level = grid.getMethod("getLevel");
            owner = grid.getMethod("getOwner");
            id = key.getMethod("getId");
            unit = key.getMethod("getUnitSymbol");
            amountPerUnit = key.getMethod("getAmountPerUnit");
            OptionalIntegrations.coverage.put("ae2", "active public key/source API; NetworkStorage insert/extract MODULATE returns; hook report determines injection");
        } catch (ClassNotFoundException e) {
            // Clearing player alone is enough to disable transfer, even if some handles were
            // assigned before the error.
            player = null;
            OptionalIntegrations.coverage.put("ae2", "unavailable: mod/API absent");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            player = null;
            OptionalIntegrations.coverage.put("ae2", "disabled: key/source API incompatible");
        }
    }

    public static void stop() {
        server = null;
        player = null;
    }

    public static void transfer(Object key, long requested, Object mode, Object source, long transferred, String action) {
        MinecraftServer current = server;
        // Only committed transfers are recorded: a mode constant not named MODULATE, or a returned
        // amount of zero or less, leaves no record and no accounting.
        if (current == null || player == null || transferred <= 0 || !(mode instanceof Enum<?> m) || !m.name().equals("MODULATE")) return;
        // When method_18854() is false, the call counts as one rejected capture and is marked as
        // an off-thread skip, but the integration stays enabled.
        if (!current.method_18854()) {
            CaptureHooks.rejected(current);
            IntegrationStatus.HOOKS.put("ae2", "degraded: off-thread transfer skipped");
            return;
        }
        try {
            CaptureHooks.observed.add("ae2:network_storage");
            Object who = ((Optional<?>) player.invoke(source)).orElse(null);
            Object host = ((Optional<?>) machine.invoke(source)).orElse(null);
            String object = id.invoke(key).toString();
            Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put("requested", Long.toString(requested));
            metadata.put("returned", Long.toString(transferred));
            metadata.put("unit", String.valueOf(unit.invoke(key)));
            metadata.put("amount_per_unit", String.valueOf(amountPerUnit.invoke(key)));
            metadata.put("quantity_semantics", "AE2 raw key units; actual MODULATE return, not requested or simulated amount");
            metadata.put("item_components", "not captured; keys sharing a registry ID may have different components");
            if (who instanceof class_3222 actor) {
                metadata.put("location_kind", "actor position; storage network may be remote");
                // Quantity is capped at 9,007,199,254,740,991, so a transfer of 10^16 is recorded
                // as that cap.
                CaptureHooks.capture(actor, action, "completed", actor.method_19538(), object, Math.min(transferred, 9_007_199_254_740_991L), "ae2:network_storage", metadata);
                return;
            }
            // These defaults remain when the host, its node, its level or its owner can't be
            // resolved.
            String dimension = "logbook:unknown";
            double x = 0, y = 0, z = 0;
            if (host != null) {
                Object grid = node.invoke(host);
                if (grid != null) {
                    Object world = level.invoke(grid);
                    Object machineOwner = owner.invoke(grid);
                    if (world instanceof class_3218 serverWorld) dimension = serverWorld.method_27983().method_29177().toString();
                    if (machineOwner instanceof class_2586 blockEntity) { x = blockEntity.method_11016().method_10263(); y = blockEntity.method_11016().method_10264(); z = blockEntity.method_11016().method_10260(); metadata.put("location_kind", "action source machine block"); }
                }
            }
            // putIfAbsent keeps the machine-block label set above and otherwise marks the zero
            // coordinates as placeholders.
            metadata.putIfAbsent("location_kind", "unknown coordinates; zero is a placeholder");
            metadata.put("ownership_is_not_attribution", "true");
            var runtime = IServerProxy.of(current).getEvidence();
            if (runtime != null) runtime.capture(new Evidence.Capture(System.currentTimeMillis(), "", "", host == null ? "unknown" : "automation", action, "completed", dimension, x, y, z, object, Math.min(transferred, 9_007_199_254_740_991L), "ae2:network_storage", metadata), false);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CaptureHooks.rejected(current);
            player = null;
            OptionalIntegrations.coverage.put("ae2", "disabled after capture failure: " + e.getClass().getSimpleName());
            LoggerFactory.getLogger("Logbook").error("AE2 evidence integration disabled", e);
        }
    }
}
