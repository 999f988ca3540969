/*
 * Turns an investigation state map into a status label, a message, problem and pending flags, and
 * a multi-line scope summary that becomes the widget's message and tooltip. update recomputes only
 * when handed a different map instance, and the accessors return the cached results. The button's
 * press action does nothing, and its paint only adds a GOLD border when m_93696_() is true.
 */
package dev.logbook.companion.client.screen;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class InvestigationStatusLine extends Button {
    /**
     * Compared by identity, not equality, so a caller that changes the same map in place gets
     * stale output.
     */
    private Map<String, Object> previous;
    private String stateLabel = "READY TO SEARCH", messageText = "";
    private boolean problem, pending;

    InvestigationStatusLine(int x, int y, int width, int height) {
        super(x, y, width, height,
                Component.m_237113_("Investigation status and effective server scope"), b -> {},
                f_252438_);
    }

    void update(Map<String, Object> state) {
        if (state == previous) return;
        previous = state;
        Object raw = state.get("snapshot");
        // A missing or non-map snapshot becomes an empty map, so later lookups yield "".
        Map<?, ?> snapshot = raw instanceof Map<?, ?> map ? map : Map.of();
        String semantic = string(state, "lastState"), transport = string(state, "investigationTransportMessage");
        // A snapshot marked failed counts only when oldRows is not true; lastState "failed" counts
        // in every case.
        boolean failed = semantic.equals("failed")
                || (Boolean.TRUE.equals(snapshot.get("failed")) && !Boolean.TRUE.equals(state.get("oldRows")));
        boolean stale = semantic.equals("stale");
        boolean incomplete = Boolean.TRUE.equals(state.get("incomplete"));
        // Only these operations mark the line pending; any other pendingOperation does not, even
        // when pending is true.
        pending = Boolean.TRUE.equals(state.get("pending"))
                && Set.of("search", "refine", "run", "near", "inspect").contains(string(state, "pendingOperation"));
        // The first matching case wins, in this order: failed, stale, cancelled, incomplete
        // transport, old rows, pending, no snapshot, partial, received. Example: oldRows true with
        // a pending "refine" gives "OLD / REPLACING"; with no oldRows and no snapshot, the same
        // gives "PENDING".
        stateLabel = failed
                ? "FAILED"
                : stale
                        ? "STALE"
                        : semantic.equals("cancelled")
                                ? "CANCELLED"
                                : incomplete
                                        ? "INCOMPLETE TRANSPORT"
                                        : Boolean.TRUE.equals(state.get("oldRows"))
                                                ? pending ? "OLD / REPLACING" : "OLD SNAPSHOT"
                                                : pending
                                                        ? "PENDING"
                                                        : snapshot.isEmpty()
                                                                ? "READY TO SEARCH"
                                                                : Boolean.TRUE.equals(snapshot.get("partial"))
                                                                        ? "PARTIAL"
                                                                        : "RECEIVED";
        String investigation = string(state, "investigationMessage");
        // Priority is the transport message, then the investigation message, then the snapshot
        // message. The state's own message is used only when all of these are blank and there is
        // no snapshot.
        messageText = !transport.isBlank()
                ? transport
                : !investigation.isBlank() ? investigation : string(snapshot, "message");
        if (messageText.isBlank() && snapshot.isEmpty()) messageText = string(state, "message");
        // A non-blank transport message marks a problem even when the label reads RECEIVED.
        problem = failed || stale || incomplete || !transport.isBlank();
        String full = stateLabel + "\n" + messageText
                + "\n\nRETAINED SNAPSHOT / EFFECTIVE SERVER SCOPE\nSource: "
                + string(snapshot, "source") + "\nFilters: " + string(snapshot, "filters") + "\nCoverage: "
                + string(snapshot, "message") + "\nLoaded " + string(snapshot, "loaded") + " / "
                + string(snapshot, "total") + " records. Partial: " + Boolean.TRUE.equals(snapshot.get("partial"))
                + ". Old rows: " + Boolean.TRUE.equals(state.get("oldRows"))
                + ".\nRelative durations resolve when the server starts the search. No additional exact interval is inferred.";
        m_93666_(Component.m_237113_(full));
        m_257544_(Tooltip.m_257550_(Component.m_237113_(full)));
    }

    String stateLabel() {
        return stateLabel;
    }

    String messageText() {
        return messageText;
    }

    boolean problem() {
        return problem;
    }

    boolean pending() {
        return pending;
    }

    /**
     * Both render entry points share paint, and neither draws the label or message text.
     */
    public void m_87963_(GuiGraphics c, int mouseX, int mouseY, float delta) {
        paint(c);
    }

    public void renderWidget(GuiGraphics c, int mouseX, int mouseY, float delta) {
        paint(c);
    }

    private void paint(GuiGraphics c) {
        if (m_93696_())
            CompanionTheme.border(c, m_252754_(), m_252907_(), m_5711_(), m_93694_(), CompanionTheme.GOLD);
    }

    /**
     * Missing keys and null values become ""; anything else goes through String.valueOf.
     */
    private static String string(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
