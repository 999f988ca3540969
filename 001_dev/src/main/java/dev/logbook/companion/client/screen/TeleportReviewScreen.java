/*
 * Reviews the focused evidence record and runs a two-step teleport. A preview request asks the
 * server for a landing. Tick then polls the engine's UI state for that preview and stores the
 * token, expiry and landing coordinates once it is ready. Travel is enabled only while that token
 * is unexpired and valid() still holds: same connection generation, both teleport features, same
 * snapshot session, and the record row still pointing at this event with a known location.
 * Submitting spends the token, after which the screen follows the teleport result by request id.
 * Announcement text is pushed into a focusable Readout and the travel tooltip only when it
 * changes.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.EvidenceText;
import co.renlarel.logbook.companion.core.Models;

import dev.logbook.companion.client.CompanionClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TeleportReviewScreen extends CompanionBaseScreen {
    private final Screen parent;
    private final Map<String, Object> event;
    private final long generation;
    /**
     * Session and row are fixed at construction, and valid() rechecks both against whatever
     * snapshot is current.
     */
    private final String session;
    private final String eventId;
    private final int row;
    /**
     * Becomes non-empty once travel is sent, which blocks any further preview or submit from this
     * screen.
     */
    private String requestId = "";
    private String previewId = "";
    private String token = "";
    private String message = "Finding a safe landing near this recorded activity…";
    /**
     * Server deadline in epoch milliseconds; 0 means no proposal is held.
     */
    private long expiresAt;
    /**
     * Kept across re-init (for example on resize), so only the first init requests a preview
     * automatically.
     */
    private boolean initialPreview;
    private Map<String, Object> landing = Map.of();
    private CompanionTheme.Button travel;
    private CompanionTheme.Button refresh;
    private Readout readout;
    private String reviewBody = "";
    private String announcedReview = "";
    private int x, y, w, h, scroll;
    private List<FormattedCharSequence> lines = List.of();

    public TeleportReviewScreen(Screen parent) {
        super(Component.m_237113_("Teleport to recorded evidence"));
        this.parent = parent;
        ClientEngine engine = CompanionClient.engine();
        generation = engine.connectionGeneration();
        event = CompanionClient.focusedEvidence();
        eventId = Models.string(event, "event_id");
        Models.Snapshot snapshot = engine.state().snapshot();
        session = snapshot == null ? "" : snapshot.session();
        // Stays -1 when there is no snapshot or no record carries this event id, and valid()
        // rejects any row below 1.
        int found = -1;
        if (snapshot != null) {
            for (var entry : snapshot.records().entrySet()) if (entry.getValue().eventId().equals(eventId)) { found = entry.getKey(); break; }
        }
        row = found;
    }

    @Override
    protected void m_7856_() {
        w = Math.min(430, f_96543_ - 24);
        h = Math.min(330, f_96544_ - 24);
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        String details = "Recorded activity: " + EvidenceText.location(event) + "\n" + EvidenceText.summary(event)
                + "\nServer: " + Models.string(event, "server_id") + "\nDimension: " + Models.string(event, "dimension")
                + "\nLocation kind: " + EvidenceText.locationKind(event) + "\nUTC: " + EvidenceText.utc(event)
                + "\n\nOnly your player moves, to the server-proposed landing shown above. No movement occurs while finding a landing.\nThe server checks already loaded terrain nearby, then rechecks the exact reviewed landing on confirmation. Refreshing an expired proposal requires a new review.";
        // The -1 limit keeps trailing empty pieces. Empty lines become a space so the blank
        // separator still takes up a wrapped row.
        for (String line : details.split("\n", -1)) wrapped.addAll(f_96547_.m_92923_(Component.m_237113_(line.isEmpty() ? " " : line), w - 28));
        lines = List.copyOf(wrapped);
        // Three bottom buttons share the width after margins and gaps; with w = 430, (430 - 32) /
        // 3 = 132.
        int btn = (w - 32) / 3;
        this.m_142416_(new CompanionTheme.Button(x + 12, y + h - 32, btn, 20, "Back", false, this::m_7379_));
        refresh = this.m_142416_(new CompanionTheme.Button(x + 16 + btn, y + h - 32, btn, 20, "Find landing", false, this::preview));
        reviewBody = details;
        // The Readout spans the scroll area but paints only a focus border. The detail lines are
        // drawn by renderCompanion, and the readout's message carries the announcement text.
        readout = this.m_142416_(new Readout(x + 10, y + 86, w - 20, h - 155, details));
        travel = this.m_142416_(new CompanionTheme.Button(x + 20 + btn * 2, y + h - 32, btn, 20, "Teleport me", true, this::submit));
        if (!initialPreview) {
            initialPreview = true;
            preview();
        }
        // Refreshes button state right away so nothing is clickable before the first tick; the new
        // readout and travel button take the current announcement.
        announcedReview = "";
        // Tick returns early while travel is null, so this call must come after the travel button
        // is created.
        m_86600_();
    }

    private boolean valid() {
        ClientEngine engine = CompanionClient.engine();
        Models.Snapshot snapshot = engine.state().snapshot();
        return engine.connectionGeneration() == generation && engine.feature("teleport") && engine.feature("teleport_preview")
                && snapshot != null && session.equals(snapshot.session()) && row >= 1
                && snapshot.records().containsKey(row) && snapshot.records().get(row).eventId().equals(eventId)
                && EvidenceText.hasKnownLocation(event);
    }

    private void submit() {
        // Checked again at click time because the button state may be a tick old. Requires no
        // prior send, a held token, and a time before expiry.
        if (!valid() || !requestId.isEmpty() || token.isEmpty() || System.currentTimeMillis() >= expiresAt) return;
        Models.Submission result = CompanionClient.engine().request("teleport", Map.of("session", session, "row", row, "token", token));
        message = result.message();
        if (result.sent()) {
            requestId = result.requestId();
            // The token is cleared once sent, so the same proposal cannot be submitted twice.
            token = "";
            message = "Travel requested. Waiting for the server result…";
        }
        m_86600_();
    }

    private void preview() {
        if (!valid() || !requestId.isEmpty()) return;
        // Drops the previous proposal first, so travel stays disabled until this new preview
        // reports ready.
        previewId = "";
        token = "";
        landing = Map.of();
        expiresAt = 0;
        Models.Submission result = CompanionClient.engine().request("teleport_preview", Map.of("session", session, "row", row));
        message = result.message();
        if (result.sent()) {
            // Later tick results are matched against this id, so replies to older previews are
            // ignored.
            previewId = result.requestId();
            message = "Finding a safe loaded landing near the recorded activity…";
        }
    }

    @Override
    public void m_86600_() {
        // Guards against tick running before init has created the buttons.
        if (travel == null) return;
        if (generation != CompanionClient.engine().connectionGeneration()) {
            f_96541_.m_91152_(new DockedInspectorScreen());
            return;
        }
        boolean valid = valid();
        // Losing validity discards any proposal and token, so travel cannot be enabled from stale
        // data.
        if (!valid) {
            previewId = "";
            token = "";
            landing = Map.of();
            expiresAt = 0;
            message = "Destination unavailable: the snapshot, connection or permission changed.";
        }
        String previewState = "";
        Object previewValue = CompanionClient.engine().uiState().get("teleportPreview");
        // Reads the shared preview entry only when its id matches this screen's previewId.
        if (valid && !previewId.isEmpty() && previewValue instanceof Map<?, ?> preview && previewId.equals(preview.get("id"))) {
            previewState = String.valueOf(preview.get("state"));
            // Once travel has been requested, preview updates no longer replace the message or
            // token.
            if (requestId.isEmpty()) {
                if (preview.get("message") instanceof String previewMessage) message = previewMessage;
                // A token is accepted only when the state is "ready" and both a string token and a
                // numeric deadline are present.
                if (previewState.equals("ready") && preview.get("token") instanceof String issued && preview.get("expiresAtMillis") instanceof Number deadline) {
                    token = issued;
                    expiresAt = deadline.longValue();
                    Map<String, Object> destination = new LinkedHashMap<>();
                    // The landing keeps only the dimension and coordinate keys the preview
                    // actually has.
                    for (String key : List.of("dimension", "x", "y", "z")) if (preview.containsKey(key)) destination.put(key, preview.get(key));
                    landing = Map.copyOf(destination);
                }
            }
        }
        // With expiresAt = 0 this is always false, so "no proposal" never reads as "expired".
        boolean expired = expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
        // Until travel is requested, the token is dropped as soon as the preview is not ready or
        // its deadline has passed.
        if (requestId.isEmpty() && (!previewState.equals("ready") || expired)) token = "";
        if (expired && requestId.isEmpty()) message = "Landing proposal expired. Find a fresh landing and review it before travelling.";
        travel.f_93623_ = requestId.isEmpty() && valid && previewState.equals("ready") && !token.isEmpty() && !expired;
        // Refresh is disabled while a preview is pending and after travel has been sent.
        refresh.f_93623_ = requestId.isEmpty() && valid() && !previewState.equals("pending");
        Object resultValue = CompanionClient.engine().uiState().get("teleport");
        // Shows teleport progress only for the result whose id matches the request this screen
        // sent.
        if (!requestId.isEmpty() && resultValue instanceof Map<?, ?> result && requestId.equals(result.get("id")) && result.get("message") instanceof String progress) message = progress;
        String announcement = (landing.isEmpty() ? "No proposed landing. " : "Proposed landing: " + EvidenceText.location(landing) + ". Dimension: " + Models.string(landing, "dimension") + ". ")
                + ((expired && requestId.isEmpty()) ? "Proposal expired. " : travel.f_93623_ ? "Approval expires shortly; review and confirm before travelling. " : "") + message;
        // The readout message and tooltip are replaced only when the announcement text differs
        // from the last one set.
        if (!announcement.equals(announcedReview)) {
            announcedReview = announcement;
            readout.m_93666_(Component.m_237113_(announcement + " " + reviewBody + " Page Up and Page Down scroll the destination review."));
            travel.m_257544_(Tooltip.m_257550_(Component.m_237113_(announcement)));
        }
    }

    @Override
    protected void renderCompanion(GuiGraphics c, int mouseX, int mouseY, float delta) {
        CompanionTheme.box(c, x, y, w, h, 0xF7101E29);
        CompanionTheme.border(c, x, y, w, h, CompanionTheme.GOLD);
        CompanionTheme.text(c, "LOGBOOK / TRAVEL REVIEW", x + 12, y + 12, CompanionTheme.GOLD);
        CompanionTheme.box(c, x + 10, y + 31, w - 20, 47, CompanionTheme.RAISED);
        CompanionTheme.text(c, CompanionTheme.fit(landing.isEmpty() ? "PROPOSED LANDING / awaiting server" : "LANDING / " + EvidenceText.location(landing), w - 40),
                x + 20, y + 39, CompanionTheme.TEAL);
        CompanionTheme.text(c, CompanionTheme.fit(landing.isEmpty() ? "Preview makes no movement" : Models.string(landing, "dimension"), w - 40), x + 20, y + 52, CompanionTheme.TEXT);
        String expiry = !requestId.isEmpty() ? "Travel submitted / server result below"
                : expiresAt > 0 ? "Review expires in " + Math.max(0, (expiresAt - System.currentTimeMillis() + 999) / 1000) + "s"
                : "The server will propose an exact destination";
        CompanionTheme.text(c, CompanionTheme.fit(expiry, w - 40), x + 20, y + 65, CompanionTheme.MUTED);
        // Clips the detail lines to the readout area between y + 86 and y + h - 69.
        c.m_280588_(x + 10, y + 86, x + w - 10, y + h - 69);
        // Clamps scroll to the content height (11 pixels per line) minus the view; with 30 lines
        // and h = 330, the maximum is 330 - 170 = 160.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() * 11 - (h - 160))));
        int first = scroll / 11;
        // Draws only the visible rows plus two extra so partly scrolled rows at the edges still
        // appear.
        int last = Math.min(lines.size(), first + (h - 155) / 11 + 2);
        for (int index = first; index < last; index++) c.m_280649_(f_96547_, lines.get(index), x + 14, y + 89 + index * 11 - scroll, CompanionTheme.MUTED, false);
        c.m_280618_();
        List<FormattedCharSequence> status = f_96547_.m_92923_(Component.m_237113_(message), w - 28);
        // The status message shows at most its first two wrapped lines.
        for (int index = 0; index < Math.min(2, status.size()); index++)
            c.m_280649_(f_96547_, status.get(index), x + 14, y + h - 63 + index * 11, CompanionTheme.TEAL, false);
        this.renderChildren(c, mouseX, mouseY, delta);
    }

    /**
     * Each wheel step moves 22 pixels (two lines). Only the lower bound is clamped here; the upper
     * bound is applied during render.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) { scroll = Math.max(0, scroll - (int) (amount * 22)); return true; }
    /**
     * Overload with separate horizontal and vertical amounts that forwards only the vertical one.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return m_6050_(mouseX, mouseY, scrollY); }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // GLFW Page Down (267) and Page Up (266) move 66 pixels, six lines; the render clamp
        // bounds Page Down.
        if (key == 267) { scroll += 66; return true; }
        if (key == 266) { scroll = Math.max(0, scroll - 66); return true; }
        return super.m_7933_(key, scan, modifiers);
    }
    /**
     * Returns to the parent only if the connection is unchanged; otherwise opens the docked
     * inspector.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(generation == CompanionClient.engine().connectionGeneration() ? parent : new DockedInspectorScreen()); }
    @Override public boolean m_7043_() { return false; }

    /**
     * A button with a no-op action that exists only to take focus and hold the announcement text.
     */
    private final class Readout extends Button {
        Readout(int left, int top, int width, int height, String body) {
            super(left, top, width, height, Component.m_237113_(body + " Page Up and Page Down scroll the destination review."),
                    button -> {}, Button.f_252438_);
            m_257544_(Tooltip.m_257550_(Component.m_237113_("Page Up / Page Down or mouse wheel to read the full destination review.")));
        }

        @Override
        public void m_87963_(GuiGraphics c, int mouseX, int mouseY, float delta) {
            paint(c);
        }

        public void renderWidget(GuiGraphics c, int mouseX, int mouseY, float delta) {
            paint(c);
        }

        /**
         * Paints just a gold border while focused and leaves the face undrawn, so the detail lines
         * beneath stay visible.
         */
        private void paint(GuiGraphics c) {
            if (m_93696_()) CompanionTheme.border(c, m_252754_(), m_252907_(), m_5711_(), m_93694_(), CompanionTheme.GOLD);
        }
    }
}
