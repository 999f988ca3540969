/*
 * Lets an add-on record structured events in the evidence runtime under its own validated ID. Each
 * call looks up the runtime from the server object. It then runs the caller's callback on a fresh
 * builder, checks that the built action carries the add-on's prefix, converts the event to an
 * Evidence.Capture and hands it to the runtime. Every outcome maps to a CaptureResult. Rejections
 * are also reported to the runtime, and rejections and queue refusals update the shared
 * IntegrationStatus.HOOKS entry keyed "addon:" plus the ID.
 */
package co.renlarel.logbook.core;

import co.renlarel.logbook.api.v1.CaptureResult;
import co.renlarel.logbook.api.v1.LogEvent;
import co.renlarel.logbook.api.v1.LogbookLogger;

import java.util.Locale;
import java.util.function.Consumer;

public final class AddonLogger implements LogbookLogger {
    private final Object server;
    private final String addonId;
    private final String coverageKey;

    public AddonLogger(Object server, String addonId) {
        // The ID must start with a lowercase letter and continue with lowercase letters, digits,
        // '_', '.' or '-'; "my_addon" passes, while "MyAddon", "1addon" and "logbook" are
        // rejected.
        if (addonId == null || addonId.length() > 64 || !addonId.matches("[a-z][a-z0-9_.-]*")
                || addonId.equals("logbook") || addonId.equals("minecraft")) {
            throw new IllegalArgumentException("Expected an addon ID, at most 64 lowercase characters; logbook/minecraft are reserved");
        }
        this.server = server;
        this.addonId = addonId;
        this.coverageKey = "addon:" + addonId;
    }

    /**
     * Looked up on every call rather than cached; yields null whenever the server object does not
     * implement LogbookAccess, which callers treat as unavailable.
     */
    private EvidenceRuntime runtime() {
        return server instanceof LogbookAccess access ? access.getEvidence() : null;
    }

    @Override
    public boolean isAvailable() {
        EvidenceRuntime runtime = runtime();
        return runtime != null && runtime.acceptingCaptures();
    }

    /**
     * Runtime and linkage errors from the callback or the build step never escape; they become
     * INVALID_EVENT or CAPTURE_FAILED.
     */
    @Override
    public CaptureResult log(Consumer<LogEvent.Builder> capture) {
        EvidenceRuntime runtime = runtime();
        if (runtime == null || !runtime.acceptingCaptures()) return CaptureResult.UNAVAILABLE;
        // Taken before the callback runs, so the capture and any rejection record share the same
        // timestamp.
        long at = System.currentTimeMillis();
        LogEvent.Builder builder = new LogEvent.Builder();
        Evidence.Capture event;
        try {
            if (capture == null) throw new IllegalArgumentException("Missing capture callback");
            capture.accept(builder);
        } catch (IllegalArgumentException error) {
            return rejected(runtime, at, CaptureResult.INVALID_EVENT);
        } catch (RuntimeException | LinkageError error) {
            return rejected(runtime, at, CaptureResult.CAPTURE_FAILED);
        }
        try {
            LogEvent value = builder.build();
            // For addon "foo", "foo:chest.open" passes; "foo:" fails because its length equals 3 +
            // 1, and "bar:foo" fails the prefix test.
            if (value.action() == null || !value.action().startsWith(addonId + ":")
                    || value.action().length() == addonId.length() + 1) {
                throw new IllegalArgumentException("Action must start with the addon ID and colon");
            }
            event = new Evidence.Capture(
                    at,
                    value.actorId(),
                    value.actorName(),
                    value.actorKind().name().toLowerCase(Locale.ROOT),
                    value.action(),
                    value.outcome().name().toLowerCase(Locale.ROOT),
                    value.dimension(),
                    value.x(),
                    value.y(),
                    value.z(),
                    value.objectId(),
                    value.quantity(),
                    addonId,
                    value.metadata());
        } catch (RuntimeException | LinkageError error) {
            return rejected(runtime, at, CaptureResult.INVALID_EVENT);
        }
        if (!runtime.capture(event, false)) {
            // put overwrites, so the latest degradation is what status shows; the success path
            // below uses putIfAbsent and never clears an earlier degraded entry.
            IntegrationStatus.HOOKS.put(coverageKey, "degraded: API v1 queue rejected capture");
            return CaptureResult.QUEUE_REJECTED;
        }
        IntegrationStatus.HOOKS.putIfAbsent(coverageKey, "observed: API v1 capture accepted");
        return CaptureResult.ACCEPTED;
    }

    private CaptureResult rejected(EvidenceRuntime runtime, long time, CaptureResult result) {
        runtime.captureRejected(time);
        // The status text uses the lowercased result name, e.g. "degraded: API v1 invalid_event".
        IntegrationStatus.HOOKS.put(coverageKey, "degraded: API v1 " + result.name().toLowerCase(Locale.ROOT));
        return result;
    }

    @Override
    public CaptureResult reportLoss() {
        EvidenceRuntime runtime = runtime();
        if (runtime == null || !runtime.acceptingCaptures()) return CaptureResult.UNAVAILABLE;
        // An add-on reports a loss it detected itself; this is counted as a rejection at the
        // current time and marks status "degraded: API v1 loss_recorded".
        return rejected(runtime, System.currentTimeMillis(), CaptureResult.LOSS_RECORDED);
    }
}
