/*
 * Provides the shared capture path for the optional integrations. capture classifies the action,
 * resolves the location through SableEvidence, builds an Evidence.Capture from the player, and
 * hands it to the server's evidence runtime. A failure becomes a rejected-capture count on that
 * runtime plus a degraded status under the integration's name, with logging throttled by one
 * process-wide counter. item, block and state render registry ids and block states as text.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.core.ModLogTypes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class CaptureHooks {
    /**
     * One counter shared by every integration, so status counts and log throttling reflect
     * failures across all of them.
     */
    public static final AtomicLong failures = new AtomicLong();
    /**
     * Integration names that reached a capture; AE2Evidence also adds to it directly.
     */
    public static final Set<String> observed = new HashSet<>();

    public static void capture(class_3222 player, String action, String outcome, class_243 pos, String object, long quantity, String integration, Map<String, String> metadata) {
        EvidenceRuntime runtime = null;
        // Taken before the try, so a rejection is accounted at the same time as the attempted
        // event.
        long timestamp = System.currentTimeMillis();
        try {
            if (player.method_5682() == null) return;
            runtime = IServerProxy.of(player.method_5682()).getEvidence();
            if (runtime == null) return;
            String classified = ModLogTypes.action(action, object);
            // When ModLogTypes reclassifies the action, the caller's map is copied before the
            // original action and integration are added, so the map passed in is not written to
            // here.
            if (!classified.equals(action)) {
                metadata = new LinkedHashMap<>(metadata);
                metadata.put("base_action", action);
                metadata.put("capture_boundary", integration);
                action = classified;
            }
            var location = SableEvidence.location(player.method_51469(), pos, metadata);
            pos = location.worldPosition();
            metadata = location.metadata();
            String actorKind = actorKind(player);
            var event = new Evidence.Capture(timestamp, player.method_5845(), player.method_7334().getName(),
                    actorKind, action, outcome, player.method_37908().method_27983().method_29177().toString(),
                    pos.field_1352, pos.field_1351, pos.field_1350, object, Math.max(0, quantity), integration, metadata);
            observed.add(integration);
            runtime.capture(event, false);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Rejection accounting has its own catch, so an error there is logged separately and
            // the original failure is still reported.
            if (runtime != null) try { runtime.captureRejected(timestamp); } catch (RuntimeException | LinkageError rejected) { failure("capture_rejection_accounting", rejected); }
            failure(integration, e);
        }
    }

    public static void rejected(MinecraftServer server) {
        try { if (server != null) { var runtime = IServerProxy.of(server).getEvidence(); if (runtime != null) runtime.captureRejected(System.currentTimeMillis()); } }
        catch (RuntimeException | LinkageError e) { failure("capture_rejection_accounting", e); }
    }

    public static void failure(MinecraftServer server, String integration, Throwable error) { rejected(server); failure(integration, error); }
    /**
     * The server lookup sits inside a try, so an error there counts as a rejection-accounting
     * failure and the capture failure is still recorded.
     */
    public static void failure(class_1297 entity, String integration, Throwable error) { try { if (entity != null) rejected(entity.method_5682()); } catch (RuntimeException | LinkageError rejected) { failure("capture_rejection_accounting", rejected); } failure(integration, error); }
    public static void failure(class_1937 world, String integration, Throwable error) { try { if (world != null) rejected(world.method_8503()); } catch (RuntimeException | LinkageError rejected) { failure("capture_rejection_accounting", rejected); } failure(integration, error); }

    public static void failure(String integration, Throwable error) {
        long n = failures.incrementAndGet();
        IntegrationStatus.HOOKS.put(integration, "degraded: capture failures=" + n);
        // Logs the first failure and every thousandth: failures 1, 1000 and 2000 log, while 2 to
        // 999 only update status.
        if (n == 1 || n % 1000 == 0)
            LoggerFactory.getLogger("Logbook").error("Capture integration degraded: {} (failure {})", integration, n, error);
    }

    public static String actorKind(class_3222 player) {
        String type = player.getClass().getName();
        // Matches exact class names, so any other subclass of class_3222 is reported as unknown.
        if (type.equals("net.minecraftforge.common.util.FakePlayer") || type.equals("net.neoforged.neoforge.common.util.FakePlayer")) return "fake_player";
        return player.getClass() == class_3222.class ? "player" : "unknown";
    }

    public static String item(class_1799 stack) { return class_7923.field_41178.method_10221(stack.method_7909()).toString(); }

    public static String block(class_2680 state) { return class_7923.field_41175.method_10221(state.method_26204()).toString(); }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String state(class_2680 state) {
        StringBuilder text = new StringBuilder(block(state));
        int count = 0;
        for (var entry : state.method_11656().entrySet()) {
            // At most eight properties are written, because the ninth entry finds count at 8 and
            // appends the marker. The marker also appears once the text passes 384 characters. A
            // state with exactly eight short properties gets no marker.
            if (count++ == 8 || text.length() > 384) { text.append(" [properties truncated]"); break; }
            String value = valueName(entry.getKey(), entry.getValue()), name = entry.getKey().method_11899();
            // An over-long name or value ends the listing instead of being cut, so no partial
            // property is emitted.
            if (name.length() > 32 || value.length() > 32) { text.append(" [properties truncated]"); break; }
            text.append(' ').append(name).append('=').append(value);
        }
        return text.toString();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String valueName(class_2769 property, Comparable value) { return property.method_11901(value); }
}
