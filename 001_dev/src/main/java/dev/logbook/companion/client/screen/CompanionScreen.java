/*
 * Runs the moderator workspace screen with three tabs: evidence search (index 0), historical
 * rewind preview and apply (1), and signals such as status, coverage, server inventory and
 * aggregates (any other index). Each tick, m_86600_ pulls a fresh uiState map from ClientEngine
 * into view. From it, the tick rebuilds local caches (rows, map points, selection, prepared row
 * text), refreshes the enabled state of every gated button and auto-loads a pending review.
 * m_7856_ builds the controls for the current tab and records their layout coordinates, which the
 * render methods and the mouse and key handlers reuse. Buttons send requests through ClientEngine
 * and pass the outcome to submit, which flashes a notice when nothing was sent. The nested
 * ActionMenu and SettingsMenu screens act on this same instance and return to it.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.EvidenceText;
import co.renlarel.logbook.companion.core.Models;
import co.renlarel.logbook.companion.core.QueryValidator;
import co.renlarel.logbook.companion.core.RewindEvidence;

import dev.logbook.companion.client.CompanionClient;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class CompanionScreen extends CompanionBaseScreen {
    /**
     * Formats row timestamps for the list in UTC only, whatever the localTime setting is;
     * prepareRows is its only user.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
            .withZone(ZoneId.of("UTC"));
    /**
     * Shared filter state: the constructor seeds it from the current snapshot header, fromQuery
     * replaces it, and FilterScreen is handed this same instance, so edits made there land here.
     */
    private final InvestigationFilters filters = new InvestigationFilters();
    /**
     * Each Gate pairs a button with a capability name, an extra predicate and a hint. The list is
     * cleared at the start of m_7856_ and re-evaluated on every tick, so enabled state and tooltip
     * follow the latest view.
     */
    private final List<Gate> gates = new ArrayList<>();
    /**
     * Latest ClientEngine.uiState() map. Every str/num/bool/map lookup on the screen reads through
     * it; it is replaced in m_7856_ and on every tick.
     */
    private Map<String, Object> view = Map.of();
    /**
     * Local working copy of the view's events, possibly with position samples removed and sorted
     * by actor. selectedIndex and rowDisplays index into this list, not into the server's row
     * order.
     */
    private List<Map<String, Object>> rows = List.of();
    private List<EvidenceMap.Point> mapPoints = List.of();
    /**
     * Prepared text per row, parallel to rows; rowDisplayWidth is the list width it was fitted
     * for, and setting it to 0 forces prepareRows to rebuild.
     */
    private List<RowDisplay> rowDisplays = List.of();
    private int rowDisplayWidth;
    /**
     * Query strings the cached validations were computed for; validation() reuses a cached result
     * only while the query text matches and the cache has not been nulled by submit.
     */
    private String validatedQuery = "", validatedRewindQuery = "";
    private Models.Validation searchValidation, rewindValidation;
    private Map<String, String> searchErrors = Map.of(), rewindErrors = Map.of();
    /**
     * Identity of the last events object processed. The tick compares it with != rather than
     * equals, so only a new list object triggers reprocessing; setting it to null forces a rebuild
     * on the next tick (used by the sort and hide-positions toggles).
     */
    private Object lastRows;
    /**
     * selectedId and selectedSession must both still match for selected() to return a row.
     * aggregateGroup starts at "action", the first entry of the cycle in initSignals.
     */
    private String selectedId = "", selectedSession = "", notice = "", aggregateGroup = "action", lastAvailability = "";
    private String lastOperationMessage = "";
    /**
     * generation starts at -1 so the first tick always differs from the view's value (num yields 0
     * when absent) and runs the reset branch. lastEdit and lastSearch are wall-clock millis used
     * for the search rate limits.
     */
    private long noticeUntil, lastEdit, lastSearch, generation = -1;
    /**
     * tab 0 is Evidence, 1 Rewind, anything else Signals; selectedIndex -1 means no selection;
     * both page counters are 1-based.
     */
    private int tab, listOffset, detailOffset, signalsOffset, selectedIndex = -1, currentPage = 1, rewindPage = 1;
    /**
     * Layout coordinates set by the tab init methods and read later by rendering, the scroll
     * handler and map hit testing, so they only hold values for the tab that was last built.
     */
    private int contentY, listX, listY, listW, listH, detailX, detailW;
    /**
     * detailTab only has meaning in the narrow evidence layout; initEvidence forces it false when
     * the split layout is active.
     */
    private boolean detailTab, mapMode, sortActor, localTime;
    private boolean hidePositions;
    /**
     * Count of position samples in the received events, taken before any are hidden, so the toggle
     * label still reports how many are hidden.
     */
    private int positionCount;
    /**
     * Only created when the width is at least 640; the tick checks it for null before relabelling
     * it.
     */
    private CompanionTheme.Button positionToggle;

    /**
     * Widget references are reset to null at each m_7856_, so the tick's updates skip widgets that
     * the current tab did not create.
     */
    private EditBox sinceInput, playerInput, objectInput;
    private EventList listWidget;
    private DetailPane detailPane;
    private RewindStatusLine rewindStatusLine;
    private InvestigationStatusLine investigationStatusLine;
    /**
     * Set by renderMap to the row under the pointer, or null when nothing is hovered; cleared on a
     * generation change.
     */
    private Map<String, Object> hoveredMapEvent;
    /**
     * Cache key for detailLayout: the event map by reference, the width and the local-time flag.
     * technicalDetails is not part of the key, so its toggle in ActionMenu nulls detailLayout
     * directly.
     */
    private Map<String, Object> detailLayoutEvent;
    private EvidenceDetailLayout detailLayout;
    private boolean technicalDetails;
    private int detailLayoutWidth;
    private boolean detailLayoutLocalTime;
    /**
     * drawNanos and drawCount accumulate render time per frame. nextReviewAttempt throttles the
     * automatic review load in the tick to one attempt per second.
     */
    private long drawNanos, drawCount, nextReviewAttempt;

    /**
     * Seeds the filters from the current snapshot's header, so a reopened workspace shows the
     * query of the loaded results; with no snapshot the filters keep their defaults.
     */
    public CompanionScreen() {
        super(Component.m_237113_("Logbook Companion — moderator workspace"));
        Models.Snapshot snapshot = CompanionClient.engine().state().snapshot();
        if (snapshot != null) {
            filters.values.clear();
            filters.values.putAll(QueryValidator.terms(Models.string(snapshot.header(), "filters")));
        }
    }

    /**
     * Calls this() first so the snapshot seeding still happens, then overrides the starting tab.
     */
    public CompanionScreen(int initialTab) { this(); tab = initialTab; }

    /**
     * Parses space-separated key=value terms into fresh filters. For "source=central player=Steve"
     * it sets two keys. A term such as "=x" is skipped because '=' sits at index 0. A term with no
     * '=' is ignored. Only the first '=' splits, so a value may itself contain '='.
     */
    static CompanionScreen fromQuery(String query) {
        CompanionScreen screen = new CompanionScreen();
        screen.filters.values.clear();
        for (String term : query.split(" ")) {
            int equals = term.indexOf('=');
            if (equals > 0) screen.filters.set(term.substring(0, equals), term.substring(equals + 1));
        }
        return screen;
    }

    /**
     * Opens on the Rewind tab and remembers the plan token that was current before a preview. The
     * tick then waits for a ready phase carrying a different plan before it loads review page 1.
     */
    static CompanionScreen reviewAfterPreview(String prior) {
        CompanionScreen screen = new CompanionScreen();
        screen.tab = 1;
        screen.pendingReviewPrior = prior;
        return screen;
    }

    /**
     * Non-null only while an automatic review load is still pending; the tick clears it once the
     * page request is sent.
     */
    private String pendingReviewPrior;

    private ClientEngine engine() { return CompanionClient.engine(); }

    /**
     * Builds every control for the current tab. It clears the gates, takes a fresh view, and
     * records the availability so the tick can detect a change and rebuild. Widget references are
     * nulled first because only the chosen tab's init method recreates them.
     */
    @Override
    protected void m_7856_() {
        gates.clear();
        view = engine().uiState();
        lastAvailability = str(view, "availability");
        listWidget = null;
        detailPane = null;
        rewindStatusLine = null;
        investigationStatusLine = null;
        // Compact layouts start the nav row further right and higher up, at 44,6 instead of 12,34.
        int pad = compact() ? 44 : 12;
        int navY = compact() ? 6 : 34;
        int tabW = compact() ? 60 : 76;
        add(new CompanionTheme.Button(pad, navY, tabW, 20, "Evidence", tab == 0,
                () -> switchTab(0)));
        add(new CompanionTheme.Button(pad + tabW + 5, navY, compact() ? 60 : 70, 20,
                "Rewind", tab == 1, () -> switchTab(1)));
        add(new CompanionTheme.Button(pad + tabW + (compact() ? 70 : 80), navY,
                compact() ? 60 : 68, 20, "Signals", tab == 2,
                () -> switchTab(2)));
        add(new CompanionTheme.Button(f_96543_ - 80, navY, 68, 20, "Settings", false, this::settings));

        // Tab dispatch; any value other than 0 or 1 builds the signals tab.
        if (tab == 0) initEvidence();
        else if (tab == 1) initRewind();
        else initSignals();

        // Runs after the tab init on purpose: it positions the access button from contentY, which
        // that init has just set.
        if (!ready()) add(new CompanionTheme.Button(Math.max(12, f_96543_ / 2 - 75), Math.max(contentY + 34, f_96544_ / 2), 150, 22,
                "Check server access", true, () -> submit(engine().hello())));
    }

    /**
     * Resets both scroll offsets but keeps the selection and filters, then rebuilds through
     * m_169413_ followed by m_7856_.
     */
    private void switchTab(int next) {
        tab = next;
        detailOffset = 0;
        listOffset = 0;
        m_169413_();
        m_7856_();
    }

    /**
     * Typed wrapper so callers get back the concrete widget type that m_142416_ was given.
     */
    private <T extends GuiEventListener & Renderable & NarratableEntry> T add(T element) {
        return m_142416_(element);
    }

    /**
     * Creates a plain (unhighlighted) button and registers its gate. A null feature skips the
     * capability check, and extra must also hold before the tick enables it.
     */
    private CompanionTheme.Button button(int x, int y, int w, String label, String feature, BooleanSupplier extra,
                                         Runnable action, String hint) {
        CompanionTheme.Button b = add(new CompanionTheme.Button(x, y, w, 20, label, false, action));
        gates.add(new Gate(b, feature, extra, hint));
        return b;
    }

    private void initEvidence() {
        int y = compact() ? 40 : 72, gap = 7, sourceW = 82;
        // Three equal text fields share the row left of the source button. At width 640: (640 − 24
        // − 82 − 21) / 3 = 171 pixels each.
        int fieldW = (f_96543_ - 24 - sourceW - gap * 3) / 3;
        sinceInput = field(12, y, fieldW, "Relative time", "since");
        playerInput = field(12 + fieldW + gap, y, fieldW, "Player UUID / name", "player");
        objectInput = field(12 + (fieldW + gap) * 2, y, fieldW, "Object ID", "object");
        // The source button cycles "" or "local" → combined → central, and any other value →
        // local. It stamps lastEdit, so the search gate waits another 500 ms, and rebuilds so the
        // label updates.
        button(f_96543_ - 12 - sourceW, y, sourceW, sourceLabel(), null, () -> true,
                () -> {
                    String next = switch (filters.get("source")) {
                        case "", "local" -> "combined";
                        case "combined" -> "central";
                        default -> "local";
                    };
                    filters.set("source", next);
                    lastEdit = System.currentTimeMillis();
                    m_169413_();
                    m_7856_();
                },
                "Choose local, combined, or central scope. Changing scope starts a new search when submitted.");

        int by = compact() ? 64 : 99;
        // Button count follows width: 7 at 640 or more (adds Area), 6 at 460 or more (adds
        // Inspect), otherwise 5. At width 640 each is (640 − 24 − 30) / 7 = 83 pixels.
        int count = f_96543_ >= 640 ? 7 : f_96543_ >= 460 ? 6 : 5;
        int bw = (f_96543_ - 24 - (count - 1) * 5) / count;
        int bx = 12;
        CompanionTheme.Button search = add(new CompanionTheme.Button(bx, by, bw, 20,
                "Search", true, this::search));
        // Search is enabled only for a valid query and at least 500 ms after the last edit;
        // search() repeats these checks because Ctrl+Enter bypasses the button.
        gates.add(new Gate(search, "search", () -> validSearch() && System.currentTimeMillis() - lastEdit >= 500,
                "Validate fields and the complete compact JSON request before sending. Ctrl+Enter searches."));
        bx += bw + 5;
        // Cancel stays available while a request is pending or any snapshot is loaded.
        button(bx, by, bw, "Cancel", "cancel",
                () -> bool(view, "pending") || !snapshot().isEmpty(), () -> confirmCancel(false),
                "Cancel the investigation and clear server results. Esc closes only the workspace; "
                        + "Ctrl+Backspace cancels.");
        bx += bw + 5;
        // Opens the scope editor with the current search query; SearchScopeScreen gets this screen
        // as its parent.
        add(new CompanionTheme.Button(bx, by, bw, 20, "Refine…", false,
                () -> f_96541_.m_91152_(new SearchScopeScreen(this, filters.query(false)))));
        bx += bw + 5;
        // The Inspect and Area buttons only exist at these widths; bx advances only when one is
        // added, so later buttons close the gap.
        if (f_96543_ >= 460) {
            button(bx, by, bw, "Inspect", "inspect", () -> true,
                    () -> submit(engine().request("inspect", Map.of())),
                    "Search a radius-one cube at the server raycast position; does not teleport.");
            bx += bw + 5;
        }
        if (f_96543_ >= 640) {
            add(new CompanionTheme.Button(bx, by, bw, 20, "Area", false, () -> AreaSelectionScreen.open(this)));
            bx += bw + 5;
        }
        add(new CompanionTheme.Button(bx, by, bw, 20, "Actions", false, this::actions));
        bx += bw + 5;
        // The label names the mode the click switches to; toggling rebuilds so the list widget is
        // created or dropped.
        add(new CompanionTheme.Button(bx, by, bw, 20, mapMode ? "List" : "Map", false,
                () -> { mapMode = !mapMode; m_169413_(); m_7856_(); }));

        // The split layout puts detail at two fifths of the width, clamped to 230–600. At width
        // 800: detailW 320, listW = 800 − 24 − 328 = 448, detailX = 12 + 448 + 8 = 468.
        contentY = compact() ? 103 : 143;
        boolean split = f_96543_ >= 640;
        detailW = split ? Math.max(230, Math.min(600, f_96543_ * 2 / 5)) : 0;
        listX = 12; listY = contentY + (compact() ? 26 : 34);
        listW = f_96543_ - 24 - (split ? detailW + 8 : 0);
        // listH is floored at 8, so very short windows still produce a positive-height list.
        listH = Math.max(8, f_96544_ - listY - 47);
        detailX = listX + listW + 8;
        investigationStatusLine = add(new InvestigationStatusLine(18, contentY + 2,
                split ? listW - 12 : f_96543_ - 111, compact() ? 22 : 28));
        investigationStatusLine.update(view);
        // Narrow layouts get a toggle between list and detail. The wide layout clears detailTab,
        // so a flag left over from a narrower window does not hide the list after a resize.
        if (!split) add(new CompanionTheme.Button(f_96543_ - 87, contentY + 2, 75, 19,
                detailTab ? "Events" : "Detail", false, () -> {
                    detailTab = !detailTab;
                    m_169413_();
                    m_7856_();
                }));
        else detailTab = false;

        // No list widget in map mode; renderMap draws in that area instead. The detail pane exists
        // either as the narrow detail tab or as the right-hand split column.
        if (!detailTab && !mapMode) listWidget = add(new EventList(listX, listY, listW, listH, false));
        if (detailTab || split) detailPane = add(new DetailPane(detailTab ? 20 : detailX + 5, listY,
                detailTab ? f_96543_ - 40 : detailW - 12, listH));

        // Previous needs currentPage above 1. Next compares with the snapshot's page count, which
        // num reads as 0 when missing, so Next stays disabled without a snapshot.
        button(12, f_96544_ - 34, 32, "<", "page", () -> currentPage > 1, () -> page(currentPage - 1),
                "Load the previous server snapshot page.");
        button(48, f_96544_ - 34, 32, ">", "page", () -> currentPage < num(snapshot(), "pages"),
                () -> page(currentPage + 1), "Load the next page. Unreceived history is never sorted locally.");
        // Sorting happens in the tick, so clearing lastRows makes the next tick re-copy and
        // re-sort the events.
        add(new CompanionTheme.Button(86, f_96544_ - 34, 111, 20,
                sortActor ? "Local: actor" : "Local: received", false, () -> {
                    sortActor = !sortActor;
                    lastRows = null;
                    m_169413_();
                    m_7856_();
                }));
        if (f_96543_ >= 460) {
            // Rollback from search needs a loaded snapshot, no pending request, and no oldRows
            // flag in the view; it passes the snapshot's own filters, not the edited ones.
            button(204, f_96544_ - 34, 116, "Rollback…", "rewind_preview",
                    () -> !snapshot().isEmpty() && !bool(view, "pending") && !bool(view, "oldRows"),
                    () -> f_96541_.m_91152_(
                            new SearchRollbackScreen(this, str(snapshot(), "filters"))),
                    "Preview rollback using the received search area and filters. No blocks change until "
                            + "review and apply.");
        }
        if (f_96543_ >= 640) {
            // Width is min(168, width − 453); at 640 that is 168. The click does not rebuild the
            // screen: it forces row reprocessing and resets the scroll, and the tick updates the
            // label.
            positionToggle = add(new CompanionTheme.Button(327, f_96544_ - 34,
                    Math.min(168, f_96543_ - 453), 20, "Hide positions", false, () -> {
                        hidePositions = !hidePositions;
                        lastRows = null;
                        listOffset = 0;
                    }));
            positionToggle.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Hide/show received position samples. Refine your search with Blocks or Items "
                            + "to request those activities.")));
        }
        add(new CompanionTheme.Button(f_96543_ - 114, f_96544_ - 34, 102, 20, "Close  [Esc]", false, this::m_7379_));
    }

    /**
     * Creates a text field bound to one filter key. It starts from the stored value, and every
     * edit writes back to filters and stamps lastEdit, which the 500 ms search delay reads.
     */
    private EditBox field(int x, int y, int w, String label, String key) {
        EditBox f = add(new EditBox(f_96547_, x, y, w, 20, Component.m_237113_(label)));
        f.m_94199_(512);
        f.m_94144_(filters.get(key));
        f.m_94151_(v -> {
            filters.set(key, v);
            lastEdit = System.currentTimeMillis();
        });
        f.m_257544_(Tooltip.m_257550_(Component.m_237113_(label
                + ". Use All filters for exact UTC range and additional scope.")));
        return f;
    }

    private void initRewind() {
        int y = compact() ? 33 : 65;
        // Five selection and overlay buttons with 5-pixel gaps: (width − 44) / 5 each, starting at
        // 12, 17 + w, 22 + 2w and so on.
        int w = (f_96543_ - 24 - 20) / 5;
        // The corner, wand and clear actions are gated by selectionEditable, so they are disabled
        // while the server is scanning, previewing, persisting or running a job.
        button(12, y, w, "First corner", "selection", this::selectionEditable,
                () -> submit(engine().request("selection", Map.of("corner", "first"))),
                "The server accepts a six-block raycast corner. Select a target in the world first.");
        button(17 + w, y, w, "Second corner", "selection", this::selectionEditable,
                () -> submit(engine().request("selection", Map.of("corner", "second"))),
                "The server accepts the second corner. Bounds are inclusive and normalized.");
        button(22 + w * 2, y, w, "Server wand", "wand", this::selectionEditable,
                () -> submit(engine().request("wand", Map.of())),
                "Toggle the server's blaze-rod selection mode; left/right click select corners.");
        button(27 + w * 3, y, w, "Clear area", "selection_clear", this::selectionEditable,
                () -> submit(engine().request("selection_clear", Map.of())),
                "Clear accepted corners and disable server wand.");
        // The overlay flag lives in CompanionClient, shared with the settings menu; the rebuild
        // refreshes this label.
        add(new CompanionTheme.Button(32 + w * 4, y, w, 20,
                CompanionClient.overlaysEnabled() ? "Overlay: on" : "Overlay: off", false, () -> {
                    CompanionClient.setOverlaysEnabled(!CompanionClient.overlaysEnabled());
                    m_169413_();
                    m_7856_();
                }));

        int queryY = compact() ? 69 : 104;
        int qw = (f_96543_ - 45) / 4;
        add(new CompanionTheme.Button(12, queryY, qw, 20, "Advanced filters", false,
                () -> f_96541_.m_91152_(new FilterScreen(this, filters, true))));
        // The gate calls validation(true) before it reads rewindErrors. That call refreshes
        // rewindErrors when the query changed, so the && order keeps the error map current.
        CompanionTheme.Button advanced = add(new CompanionTheme.Button(19 + qw, queryY, qw, 20,
                "Advanced preview", false, this::preview));
        gates.add(new Gate(advanced, "rewind_preview", () -> selectionEditable()
                && validation(true).valid() && rewindErrors.isEmpty(),
                "Preview using the advanced historical filters."));
        // The guided Rewind… flow needs both server-accepted corners, which arrive as lists in the
        // rewind map.
        CompanionTheme.Button preview = add(new CompanionTheme.Button(26 + qw * 2, queryY, qw, 20,
                "Rewind…", true, () -> f_96541_.m_91152_(new RewindScopeScreen(this, filters.query(true)))));
        gates.add(new Gate(preview, "rewind_preview", () -> selectionEditable()
                && rewind().get("first") instanceof List && rewind().get("second") instanceof List,
                "Choose how long and whose actions, then Go. Preview makes no changes."));
        button(33 + qw * 3, queryY, qw, "Status", "rewind_status", () -> true,
                () -> submit(engine().request("rewind_status", Map.of())),
                "Reconcile server phase and accepted area. Use this after an uncertain apply response.");

        // Rewind layout: the list starts 48 or 58 pixels below contentY, leaving room for the
        // header, counts and progress bar drawn by renderRewind.
        contentY = compact() ? 110 : 144;
        listX = 12; listY = contentY + (compact() ? 48 : 58); listW = f_96543_ - 24;
        listH = Math.max(12, f_96544_ - listY - 65);
        rewindStatusLine = add(new RewindStatusLine(f_96547_, 20, listY - 16, f_96543_ - 40, 14));
        rewindStatusLine.update(view);
        listWidget = add(new EventList(listX, listY, listW, listH, true));

        // Review pages hold 50 steps each (see rewindPages); Next stays enabled while rewindPage
        // is below that count.
        int bottom = f_96544_ - 57;
        button(12, bottom, 32, "<", "rewind_page", () -> rewindPage > 1,
                () -> loadRewindPage(rewindPage - 1), "Previous preview page.");
        button(48, bottom, 32, ">", "rewind_page", () -> rewindPage < rewindPages(),
                () -> loadRewindPage(rewindPage + 1),
                "Next preview page. Each page is assembled only after matching end.");
        // Loading review needs a plan token and the ready phase; it always restarts at page 1.
        button(86, bottom, 99, "Load review", "rewind_page",
                () -> !str(rewind(), "plan").isEmpty() && "ready".equals(str(rewind(), "phase")),
                () -> loadRewindPage(1),
                "Load the first page of exact target/latest/current block states before apply.");
        // The apply gate only reads the view's canApply flag. reviewApply checks generation, plan
        // and canApply again when the user confirms.
        CompanionTheme.Button apply = add(new CompanionTheme.Button(f_96543_ - 147, bottom, 135, 20,
                "Review & apply", true, this::reviewApply));
        gates.add(new Gate(apply, "rewind_apply", () -> bool(view, "canApply"),
                "Requires a complete reviewed page, ready phase, and the exact unexpired plan. "
                        + "Opens an explicit confirmation."));

        int bw = (f_96543_ - 24 - 15) / 4;
        // Pause is offered only in the running or waiting_storage phases, Resume only when paused;
        // Cancel job whenever any rewind state is present.
        button(12, f_96544_ - 32, bw, "Pause", "rewind_pause",
                () -> Set.of("running", "waiting_storage").contains(str(rewind(), "phase")),
                () -> submit(engine().request("rewind_pause", Map.of())), "Pause further writes while retaining progress.");
        button(17 + bw, f_96544_ - 32, bw, "Resume", "rewind_resume",
                () -> "paused".equals(str(rewind(), "phase")),
                () -> submit(engine().request("rewind_resume", Map.of())),
                "Resume the server job. Return to its selected dimension first.");
        button(22 + bw * 2, f_96544_ - 32, bw, "Cancel job", "rewind_cancel",
                () -> !rewind().isEmpty(), () -> confirmCancel(true),
                "Cancel further changes. Already applied changes remain. Ctrl+Backspace opens cancellation.");
        add(new CompanionTheme.Button(27 + bw * 3, f_96544_ - 32, bw, 20, "Close  [Esc]", false, this::m_7379_));
    }

    /**
     * Signals uses fixed coordinates; listH leaves 40 pixels for the bottom buttons.
     */
    private void initSignals() {
        contentY = 100;
        listY = 126;
        listH = f_96544_ - listY - 40;
        button(12, 65, 69, "Status", "status", () -> true,
                () -> submit(engine().request("status", Map.of())),
                "Read opaque server storage, capture and durability status without interpreting it as a stable metrics API.");
        button(87, 65, 74, "Coverage", "coverage", () -> true,
                () -> submit(engine().request("coverage", Map.of())),
                "Read observed hooks, capture failures, optional integrations and injection states.");
        // Inventory reads start at page 1 and go through a confirmation dialog, because they
        // replace active asynchronous work.
        button(167, 65, 66, "Servers", "servers", () -> true,
                () -> asyncConfirm("servers", Map.of("page", 1), "Read authorized server inventory",
                        "This is a configured central inventory, not live uptime or pack discovery."),
                "Starts an asynchronous inventory operation; an active combined central search stops.");
        // Cycles the aggregate grouping through eight keys and wraps "time" back to "action". A
        // value not in the array gives indexOf −1, so it also resets to "action".
        add(new CompanionTheme.Button(239, 65, Math.max(65, f_96543_ - 344), 20, aggregateGroup, false, () -> {
            String[] groups = {"action", "actor_id", "server_id", "namespace", "object_id", "outcome",
                    "dimension", "time"};
            aggregateGroup = groups[(Arrays.asList(groups).indexOf(aggregateGroup) + 1) % groups.length];
            m_169413_();
            m_7856_();
        }));
        // Aggregation needs a snapshot because it sends the active session token with the chosen
        // group.
        button(f_96543_ - 99, 65, 87, "Aggregate", "aggregate", () -> !snapshot().isEmpty(),
                () -> asyncConfirm("aggregate", Map.of("session", session(), "group", aggregateGroup, "page", 1),
                        "Aggregate by " + aggregateGroup,
                        "Central source counts matching retained raw events in a new read. Local/combined "
                                + "source counts this bounded snapshot. Counts are records, not quantities or guilt."),
                "Starts a dedicated server aggregate request for the active session's advertised scope.");
        // Summary paging reads page and pages from the view's summary map; with no summary both
        // are 0 and both buttons stay disabled.
        button(12, f_96544_ - 32, 65, "Previous", null,
                () -> num(map(view, "summary"), "page") > 1, () -> summaryPage(-1),
                "Summary pages rerun the operation and may change.");
        button(83, f_96544_ - 32, 65, "Next", null, () -> num(map(view, "summary"), "page")
                < num(map(view, "summary"), "pages"), () -> summaryPage(1),
                "Summary pages are fresh calculations, not stable continuation cursors.");
        // The copy button appears only from width 400, so narrow windows keep room for Close.
        if (f_96543_ >= 400) {
            add(new CompanionTheme.Button(154, f_96544_ - 32, 124, 20, "Copy server outcome", false,
                    () -> { f_96541_.f_91068_.m_90911_(str(view, "operationMessage")); flash("Copied server outcome as plain text."); }));
        }
        add(new CompanionTheme.Button(f_96543_ - 114, f_96544_ - 32, 102, 20, "Close  [Esc]", false, this::m_7379_));
    }

    /**
     * Per-tick sync with the engine. The rebuild flag is computed first but acted on last, so the
     * rebuilt controls see the caches this tick refreshed.
     */
    @Override
    public void m_86600_() {
        view = engine().uiState();
        boolean rebuild = !lastAvailability.equals(str(view, "availability"));
        long nextGeneration = num(view, "generation");
        // A new generation discards the selection, notice, detail layout and map points, because
        // row indices and event identities from the previous generation no longer apply.
        if (generation != nextGeneration) {
            generation = nextGeneration;
            selectedId = "";
            selectedSession = "";
            selectedIndex = -1;
            lastRows = null;
            detailOffset = 0;
            notice = "";
            detailLayout = null;
            detailLayoutEvent = null;
            mapPoints = List.of();
            hoveredMapEvent = null;
        }

        // Reprocesses only when the view hands over a different events object. The new ArrayList
        // copy lets removeIf and sort change local order without touching the view's list.
        Object incoming = view.get("events");
        if (incoming != lastRows) {
            lastRows = incoming;
            rows = new ArrayList<>(maps(view.get("events")));
            positionCount = (int) rows.stream()
                    .filter(EvidenceText::positionSample).count();
            // The samples are counted before they are removed, so positionCount stays the full
            // received count while they are hidden.
            if (hidePositions) rows.removeIf(
                    EvidenceText::positionSample);
            selectedIndex = -1;
            // Sorts by lowercase actor name; List.sort is stable, so rows with equal names keep
            // their received order, and missing names ("") sort first.
            if (sortActor) {
                rows.sort(Comparator.comparing(row -> str(row, "actor_name").toLowerCase(Locale.ROOT)));
            }
            // A different session means a new snapshot: reset the detail scroll and take the page
            // number from the snapshot, floored at 1.
            String newSession = session();
            if (!newSession.equals(selectedSession)) {
                selectedSession = newSession;
                detailOffset = 0;
                currentPage = Math.max(1, (int) num(snapshot(), "page"));
                selectedIndex = -1;
            }
            // Restores the selection by event id rather than by index, so it survives re-sorting,
            // hiding and page reloads whenever that event is still present.
            for (int i = 0; i < rows.size(); i++) {
                if (!selectedId.isBlank() && str(rows.get(i), "event_id").equals(selectedId)) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex < 0) {
                // Falls back to the evidence focused through CompanionClient (set by select), so a
                // freshly opened workspace reselects it if that event is in the rows.
                String focused = str(CompanionClient.focusedEvidence(), "event_id");
                for (int i = 0; i < rows.size(); i++) {
                    if (!focused.isBlank() && str(rows.get(i), "event_id").equals(focused)) {
                        selectedIndex = i; selectedId = focused;
                        break;
                    }
                }
            }
            // Clears both parts of the selection together, since selected() needs index and id to
            // agree.
            if (selectedIndex < 0 || selectedIndex >= rows.size()) {
                selectedIndex = -1;
                selectedId = "";
            }
            // Projects rows onto map points, skipping location kinds "unavailable" and "unknown".
            // Rows with no metadata give an empty kind and are still projected, with missing
            // coordinates read as 0.0.
            List<EvidenceMap.Point> projected = new ArrayList<>();
            for (Map<String, Object> event : rows) {
                String kind = str(map(event, "metadata"), "location_kind");
                if (!kind.equals("unavailable") && !kind.equals("unknown")) {
                    projected.add(new EvidenceMap.Point(str(event, "event_id"), (int) num(event, "row"),
                            decimal(event, "x"), decimal(event, "y"), decimal(event, "z"),
                            str(event, "dimension"), str(event, "action") + " / " + kind,
                            outcomeColor(str(event, "outcome"))));
                }
            }
            mapPoints = List.copyOf(projected);
            // Forces prepareRows to rebuild row text for the new rows on this tick.
            rowDisplayWidth = 0;
        }
        // Runs every tick but returns at once unless rows changed or the list width differs.
        prepareRows();
        // The toggle is relabelled with the sample count each tick and made inactive when there
        // are no samples.
        if (positionToggle != null) {
            positionToggle.m_93666_(Component.m_237113_(
                    (hidePositions ? "Show positions (" : "Hide positions (") + positionCount + ")"));
            positionToggle.f_93623_ = positionCount > 0;
        }

        // A new, non-blank operation message is flashed only in the listed states.
        // lastOperationMessage is updated regardless, so a message first seen in another state is
        // not flashed later when the state changes.
        String operationMessage = str(view, "operationMessage");
        String operationState = str(view, "operationState");
        if (!operationMessage.equals(lastOperationMessage) && !operationMessage.isBlank()
                && Set.of("ready", "partial", "failed", "stale", "unknown").contains(operationState)) {
            flash(operationMessage);
        }
        lastOperationMessage = operationMessage;
        if (rewindStatusLine != null) rewindStatusLine.update(view);
        // The automatic review needs a pending prior plan, an unexpired plan, the ready phase, a
        // plan token different from the prior one, and the one-second throttle to have passed.
        if (pendingReviewPrior != null && engine().state().planExpiresAtMillis() > System.currentTimeMillis()
                && "ready".equals(str(rewind(), "phase"))
                && !pendingReviewPrior.equals(str(rewind(), "plan"))
                && System.currentTimeMillis() >= nextReviewAttempt) {
            // The next attempt time is set before sending. A request that is not sent leaves
            // pendingReviewPrior in place, so it retries at most once per second.
            nextReviewAttempt = System.currentTimeMillis() + 1000;
            // Wait for the originating preview response instead of briefly reviewing the old plan.
            var loaded = engine().rewindPage(1);
            if (loaded.sent()) {
                pendingReviewPrior = null;
                rewindPage = 1;
                listOffset = 0;
            }
        }
        if (investigationStatusLine != null) investigationStatusLine.update(view);
        // A gated button is enabled only when the connection is READY, its capability is
        // advertised (or the gate has none), and its extra predicate holds. The tooltip explains
        // the first of those that fails.
        for (Gate gate : gates) {
            boolean capability = gate.feature == null || feature(gate.feature);
            gate.button.f_93623_ = ready() && capability && gate.extra.getAsBoolean();
            gate.button.m_257544_(Tooltip.m_257550_(Component.m_237113_(!ready()
                    ? "Unavailable or unauthorized: check server access once."
                    : !capability ? "This server does not advertise " + gate.feature + "."
                    : gate.hint)));
        }
        // Updates the list's narration: preview-step guidance on the Rewind tab, otherwise either
        // a prompt or the full narration of the selected event.
        if (listWidget != null) listWidget.m_93666_(Component.m_237113_(tab == 1
                ? "Historical preview steps. Arrow keys scroll; Enter reviews exact target, latest logged "
                + "and current inspected states."
                : selected() == null
                ? "Evidence list. Arrow keys navigate received rows; Enter requests detail."
                : narration(selected())));
        if (detailPane != null) detailPane.m_93666_(Component.m_237113_(selected() == null
                ? "Evidence detail. Select an event first."
                : "Evidence detail for " + str(selected(), "actor_name") + ", " + str(selected(), "action")
                + ". Arrow keys and Page Up or Page Down scroll identity, captured before and after, and provenance."));
        // The availability changed since the controls were built, so rebuild them, for example to
        // add or drop the access check button.
        if (rebuild) { m_169413_(); m_7856_(); }
    }

    /**
     * Draw order is background, header, tab content, the unavailable overlay, child widgets, and
     * the notice box last so it sits on top.
     */
    @Override
    protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
        long drawStart = System.nanoTime();
        c.m_280509_(0, 0, f_96543_, f_96544_, CompanionTheme.BASE);
        c.m_280509_(0, 0, f_96543_, 2, CompanionTheme.GOLD);
        CompanionTheme.text(c, "L /", 12, compact() ? 12 : 15, CompanionTheme.GOLD);
        if (!compact()) CompanionTheme.text(c, "LOGBOOK", 37, 15, CompanionTheme.TEXT);
        if (!compact() && f_96543_ >= 460) {
            CompanionTheme.text(c, "MODERATOR WORKSPACE", 99, 15, CompanionTheme.MUTED);
        }
        // Shows CONNECTED when ready, otherwise the availability value with underscores turned
        // into spaces.
        String access = ready() ? "CONNECTED" : str(view, "availability").replace('_', ' ');
        if (!compact()) CompanionTheme.text(c, access, f_96543_ - 12 - f_96547_.m_92895_(access), 15,
                ready() ? CompanionTheme.TEAL : CompanionTheme.WARNING);

        if (tab == 0) renderEvidence(c, mx, my);
        else if (tab == 1) renderRewind(c, mx, my);
        else renderSignals(c, mx, my);

        if (!ready()) { c.m_280262_(); renderUnavailable(c); }
        renderChildren(c, mx, my, delta);
        // The notice box shows until noticeUntil (6.5 s after flash), is as wide as the text plus
        // 20 pixels but never wider than the screen minus 24, and wraps to at most two lines.
        if (System.currentTimeMillis() < noticeUntil && !notice.isBlank()) {
            c.m_280262_();
            int w = Math.min(f_96543_ - 24, f_96547_.m_92895_(notice) + 20);
            int x = (f_96543_ - w) / 2, y = f_96544_ - 82;
            CompanionTheme.box(c, x, y, w, 32, CompanionTheme.RAISED);
            CompanionTheme.border(c, x, y, w, 32, CompanionTheme.TEAL);
            wrapped(c, notice, x + 8, y + 7, w - 16, CompanionTheme.TEXT, 2);
        }
        drawNanos += System.nanoTime() - drawStart;
        ++drawCount;
    }

    /**
     * Draws the column captions 12 pixels above the fields; skipped when the fields have not been
     * created.
     */
    private void renderEvidence(GuiGraphics c, int mx, int my) {
        if (sinceInput != null) {
            int labelY = sinceInput.m_252907_() - 12;
            CompanionTheme.text(c, "TIME", sinceInput.m_252754_(), labelY, CompanionTheme.MUTED);
            CompanionTheme.text(c, "PLAYER", playerInput.m_252754_(), labelY, CompanionTheme.MUTED);
            CompanionTheme.text(c, "OBJECT", objectInput.m_252754_(), labelY, CompanionTheme.MUTED);
            CompanionTheme.text(c, "SOURCE", f_96543_ - 94, labelY, CompanionTheme.MUTED);
        }
        // validation(false) must run before searchErrors is read, because it refreshes that map
        // when the query changed. The hint shows the first filter error, else the joined
        // validation errors, else the relative-time meaning.
        Models.Validation validation = validation(false);
        Map<String, String> errors = searchErrors;
        String hint = !errors.isEmpty() ? errors.values().iterator().next()
                : !validation.valid() ? String.join("; ", validation.errors().values())
                : filters.relativeMeaning();
        int hintY = compact() ? 89 : 125;
        CompanionTheme.text(c, CompanionTheme.fit(hint, f_96543_ - 116), 12, hintY,
                errors.isEmpty() && validation.valid() ? CompanionTheme.MUTED : CompanionTheme.ERROR);
        // Shows at least "/ 1" even when the snapshot reports no page count.
        CompanionTheme.text(c, "Page " + currentPage + " / " + Math.max(1, num(snapshot(), "pages")),
                f_96543_ - 94, hintY, CompanionTheme.MUTED);

        CompanionTheme.box(c, 12, contentY, f_96543_ - 24, f_96544_ - contentY - 42, CompanionTheme.PANEL);
        // When samples are hidden the count reports shown rows and hidden samples; otherwise
        // received rows against the snapshot total.
        String count = hidePositions && positionCount > 0
                ? rows.size() + " shown · " + positionCount + " position samples hidden locally"
                : rows.size() + " / " + num(snapshot(), "total") + " received";
        // investigationStatusLine is non-null here because this method only runs on tab 0, after
        // initEvidence created it.
        String state = investigationStatusLine.stateLabel();
        CompanionTheme.text(c, CompanionTheme.fit(state + "   " + count,
                f_96543_ < 640 ? f_96543_ - 116 : listW - 16),
                20, contentY + (compact() ? 4 : 9),
                investigationStatusLine.problem() ? CompanionTheme.ERROR : snapshotPartial()
                        ? CompanionTheme.WARNING : CompanionTheme.TEAL);
        CompanionTheme.text(c, CompanionTheme.fit(investigationStatusLine.messageText(),
                Math.max(60, investigationStatusLine.m_5711_() - 4)), 20,
                contentY + (compact() ? 15 : 22), investigationStatusLine.problem()
                        ? CompanionTheme.ERROR : CompanionTheme.MUTED);

        // One-pixel divider between the list and the split detail column.
        if (detailW > 0) c.m_280509_(detailX - 5, contentY + 5, detailX - 4, f_96544_ - 48, CompanionTheme.LINE);
        if (detailTab) renderDetail(c, 20, listY, f_96543_ - 40, listH, mx, my);
        else {
            if (mapMode) renderMap(c, mx, my);
            // Empty-state title by priority: pending, hidden samples, then no records. The message
            // chooses in order between a missing end frame, hidden samples, a partial snapshot, no
            // snapshot at all, and a completed empty result.
            if (rows.isEmpty() && ready()) empty(c, listX, listY, listW, listH,
                    bool(view, "pending") ? "Waiting for evidence"
                            : hidePositions && positionCount > 0 ? "Position samples hidden locally"
                            : "No received records",
                    bool(view, "incomplete") ? "An end frame is missing. This is not a complete empty result."
                            : hidePositions && positionCount > 0
                            ? positionCount + " received samples are hidden. Show positions to inspect them, "
                                    + "or use Filters > Action & object > Blocks / Items and Search to request "
                                    + "other activities. This is not evidence of no activity."
                            : snapshotPartial()
                            ? "Partial scope cannot establish that nothing happened."
                            : snapshot().isEmpty()
                            ? "Choose a scope, then Search. Ordinary play remains unchanged."
                            : "The completed snapshot has no matching records.");
            // In the split layout the detail column is drawn alongside the list or map.
            if (detailW > 0) renderDetail(c, detailX + 5, listY, detailW - 12, listH, mx, my);
        }
        // Footer line with source and page, or a prompt before any search.
        String scope = effectiveScope();
        CompanionTheme.text(c, CompanionTheme.fit(scope, f_96543_ - 24), 12, f_96544_ - 44, CompanionTheme.MUTED);
    }

    /**
     * Draws the selected event's detail, preferring the fuller detail map from the view when its
     * event_id matches the selected row.
     */
    private void renderDetail(GuiGraphics c, int x, int y, int w, int h, int mx, int my) {
        Map<String, Object> event = selected();
        if (event == null) {
            empty(c, x, y, w, h, "Evidence detail",
                    "Select a row. Enter requests full detail. Actions contains copy, bookmarks and protection.");
            return;
        }
        Map<String, Object> remote = map(view, "detail");
        if (str(remote, "event_id").equals(str(event, "event_id"))) event = remote;
        // The layout is rebuilt when the event map is a different object, or the width or
        // local-time flag changed. Because the comparison is by reference, a newly received detail
        // map triggers a rebuild even for the same event id.
        if (detailLayout == null || detailLayoutEvent != event
                || detailLayoutWidth != w || detailLayoutLocalTime != localTime) {
            detailLayout = technicalDetails
                    ? EvidenceDetailLayout.technical(f_96547_, event, w, localTime)
                    : EvidenceDetailLayout.build(f_96547_, event, w, localTime);
            detailLayoutEvent = event;
            detailLayoutWidth = w;
            detailLayoutLocalTime = localTime;
        }
        // Clamps the scroll to the layout height minus the visible height, so key handlers such as
        // End can overshoot and are corrected here.
        detailOffset = Math.min(detailOffset, Math.max(0,
                detailLayout.totalHeight() - h));
        int total = detailLayout.render(c, x, y, h, detailOffset);
        scrollbar(c, x + w - 2, y, h, detailOffset, total);
    }

    /**
     * Draws the rewind header, scope size, phase, counters, progress bar, plan expiry and an empty
     * state when no review steps have been received.
     */
    private void renderRewind(GuiGraphics c, int mx, int my) {
        Map<String, Object> r = rewind();
        int scopeLabelY = (compact() ? 69 : 104) - 12;
        CompanionTheme.text(c, "HISTORICAL SCOPE", 12, scopeLabelY, CompanionTheme.MUTED);
        Models.Validation queryValidation = validation(true);
        // Shows the historical query's UTF-16 length against 220 and turns red when validation
        // fails.
        CompanionTheme.text(c, queryValidation.utf16Length() + " / 220 UTF-16",
                f_96543_ - 118, scopeLabelY, queryValidation.valid() ? CompanionTheme.MUTED : CompanionTheme.ERROR);
        CompanionTheme.text(c, CompanionTheme.fit(selectionText(r), f_96543_ - 24), 12, contentY - 12, CompanionTheme.MUTED);
        // An absent phase is shown as "selecting".
        String phase = fallback(str(r, "phase"), "selecting");
        CompanionTheme.box(c, 12, contentY, f_96543_ - 24, f_96544_ - contentY - 66, CompanionTheme.PANEL);
        // Restoration phases show a gold "BLOCK RESTORATION" header, other phases a teal
        // "HISTORICAL PREVIEW"; the failed phase shows in the error colour.
        boolean restoration = Set.of("persisting", "running", "waiting_storage", "paused", "complete",
                "cancelled").contains(phase);
        CompanionTheme.text(c, (restoration ? "BLOCK RESTORATION" : "HISTORICAL PREVIEW") + "  /  "
                        + phase.toUpperCase(Locale.ROOT), 20, contentY + (compact() ? 4 : 8),
                phase.equals("failed") ? CompanionTheme.ERROR : restoration ? CompanionTheme.GOLD : CompanionTheme.TEAL);
        String counts = "Processed " + num(r, "processed") + "  ·  Blocks " + num(r, "blocks")
                + "  ·  Applied " + num(r, "applied") + "  ·  Skipped " + num(r, "skipped");
        CompanionTheme.text(c, CompanionTheme.fit(counts, f_96543_ - 40), 20, contentY + (compact() ? 16 : 23), CompanionTheme.TEXT);
        int progressY = contentY + (compact() ? 27 : 35);
        c.m_280509_(20, progressY, f_96543_ - 20, progressY + 3, CompanionTheme.LINE);
        // The bar fills processed / blocks, capped at 1, and is drawn only when blocks > 0 to
        // avoid dividing by zero. At width 400 with 50 of 200 processed: (400 − 40) × 0.25 = 90
        // pixels.
        if (num(r, "blocks") > 0) {
            c.m_280509_(20, progressY, 20 + (int) ((f_96543_ - 40) * Math.min(1,
                    (double) num(r, "processed") / num(r, "blocks"))), progressY + 3,
                    Set.of("running", "paused", "waiting_storage", "complete").contains(phase) ? CompanionTheme.GOLD : CompanionTheme.TEAL);
        }
        // Milliseconds until the plan expires. In the ready phase the line uses the warning colour
        // above 15 s and the error colour at or below it: 14,999 ms shows "14s" in error colour.
        long expiry = num(view, "planExpiresAtMillis") - System.currentTimeMillis();
        if (phase.equals("ready")) {
            CompanionTheme.text(c, CompanionTheme.fit("Overwrite differences " + num(r, "overwrite_count")
                            + " · unsupported evidence " + num(r, "unsupported_evidence") + " · "
                            + (expiry > 0 ? "review expires in " + expiry / 1000 + "s" : "EXPIRED: fresh preview required"),
                    f_96543_ - 230), 200, f_96544_ - 48, expiry > 15_000 ? CompanionTheme.WARNING : CompanionTheme.ERROR);
        }

        // With no review steps received, a phase-specific title plus the server's message (or the
        // workflow outline) fills the list area.
        if (maps(view.get("rewindSteps")).isEmpty()) {
            String title = switch (phase) {
                case "scanning", "previewing" -> "Preparing historical preview";
                case "ready" -> "Preview ready — load review";
                case "waiting_storage" -> "Waiting for writable evidence storage";
                case "paused" -> "Restoration paused";
                case "running", "persisting" -> "Restoration in progress";
                case "failed" -> "Preview or restoration failed";
                default -> "Select an area to begin";
            };
            empty(c, listX, listY, listW, listH, title,
                    fallback(str(r, "message"), "First corner → second corner → historical scope → preview → review → explicit apply."));
        }
    }

    /**
     * Signals content is stacked from listY minus signalsOffset. Each helper returns the next y,
     * so the call order fixes the section order, and the scroll offset moves the whole stack.
     */
    private void renderSignals(GuiGraphics c, int mx, int my) {
        CompanionTheme.box(c, 12, contentY, f_96543_ - 24, f_96544_ - contentY - 40, CompanionTheme.PANEL);
        CompanionTheme.text(c, "SOURCE HEALTH & AUTHORIZED SCOPE", 20, contentY + 9, CompanionTheme.TEAL);
        c.m_280588_(20, listY, f_96543_ - 20, f_96544_ - 45);
        int y = listY - signalsOffset;
        y = section(c, "SERVER STATUS", 20, y, f_96543_ - 40);
        y = wrapped(c, fallback(str(view, "status"),
                "Use Status to read storage and capture health. There is no idle polling."), 20, y,
                f_96543_ - 40, CompanionTheme.MUTED, 200) + 10;
        Map<String, Object> coverage = map(view, "coverage");
        y = section(c, "COVERAGE", 20, y, f_96543_ - 40);
        // An empty coverage map is reported as not requested rather than as zero failures. The
        // "failures" entry is highlighted when its value is positive.
        if (coverage.isEmpty()) y = wrapped(c, "Coverage has not been requested. Missing coverage is different from zero failures.",
                20, y, f_96543_ - 40, CompanionTheme.MUTED, 4) + 10;
        else for (var e : coverage.entrySet()) y = detailLine(c, e.getKey(), readable(e.getValue()), 20, y, f_96543_ - 40,
                e.getKey().equals("failures") && num(coverage, "failures") > 0 ? CompanionTheme.WARNING : CompanionTheme.MUTED);
        Map<String, Object> summary = map(view, "summary");
        // The summary heading combines the kind with the group, or "AUTHORIZED INVENTORY" when no
        // group is given, as in a server inventory.
        if (!summary.isEmpty()) {
            y = section(c, str(summary, "kind").toUpperCase(Locale.ROOT) + " / "
                    + fallback(str(summary, "group"), "AUTHORIZED INVENTORY"), 20, y + 8, f_96543_ - 40);
            y = wrapped(c, "Page " + num(summary, "page") + " / " + num(summary, "pages") + " · "
                    + str(summary, "message"), 20, y, f_96543_ - 40, CompanionTheme.WARNING, 30) + 8;
            for (Map<String, Object> row : maps(summary.get("rows"))) y = detailLine(c, summaryRowLabel(summary, row),
                    readable(row), 20, y, f_96543_ - 40, CompanionTheme.TEXT);
        }
        String outcome = str(view, "operationMessage");
        if (!outcome.isBlank()) {
            y = section(c, "SERVER ACTION OUTCOME / "
                    + str(view, "operationState").toUpperCase(Locale.ROOT), 20, y + 8, f_96543_ - 40);
            y = wrapped(c, outcome, 20, y, f_96543_ - 40, CompanionTheme.TEXT, 80) + 8;
        }
        // The final section shows the engine's transport message; its return value is unused
        // because nothing follows.
        y = section(c, "TRANSPORT", 20, y + 8, f_96543_ - 40);
        wrapped(c, fallback(str(view, "message"), "No current server operation."), 20, y, f_96543_ - 40, CompanionTheme.MUTED, 30);
        c.m_280618_();
    }

    /**
     * Covers the content area and explains the availability value. DISCONNECTED, NEGOTIATING and
     * INCOMPATIBLE get their own text; any other value gets the unauthorized or unavailable text.
     */
    private void renderUnavailable(GuiGraphics c) {
        int top = contentY, w = Math.min(430, f_96543_ - 48), x = (f_96543_ - w) / 2;
        c.m_280509_(12, top, f_96543_ - 12, f_96544_ - 42, CompanionTheme.BASE);
        CompanionTheme.text(c, "COMPANION ACCESS", x, top + 7, CompanionTheme.GOLD);
        String reason = switch (str(view, "availability")) {
            case "DISCONNECTED" -> "Join a Minecraft server to open an investigation.";
            case "NEGOTIATING" -> "Checking optional server support. Ordinary gameplay continues.";
            case "INCOMPATIBLE" -> "The server uses an incompatible protocol. Unsupported operations remain disabled.";
            default -> "Server support is unavailable or your player is unauthorized. "
                    + "Check once; there is no alternate channel.";
        };
        wrapped(c, reason, x, top + 23, w, CompanionTheme.MUTED, 3);
    }

    /**
     * The map shows the selected event's dimension, or the first point's when nothing is selected;
     * the selected id is passed so the map can mark it.
     */
    private void renderMap(GuiGraphics c, int mx, int my) {
        String dimension = selected() == null
                ? (mapPoints.isEmpty() ? "" : mapPoints.get(0).dimension())
                : str(selected(), "dimension");
        EvidenceMap.Point hovered = EvidenceMap.render(c, f_96547_, listX + 3, listY, listW - 6, listH,
                mapPoints, dimension, selectedId, mx, my);
        // hoveredMapEvent is reset every frame, then set to the row whose event_id matches the
        // hovered point.
        hoveredMapEvent = null;
        if (hovered == null) return;
        for (Map<String, Object> row : rows) if (str(row, "event_id").equals(hovered.eventId())) {
            hoveredMapEvent = row;
            return;
        }
    }

    /**
     * A Button used as a focusable, scrollable list. With steps true it lists the view's rewind
     * review steps, otherwise the local rows. Its own press action is empty; clicks are handled in
     * m_6375_.
     */
    private final class EventList extends Button {
        private final boolean steps;

        EventList(int x, int y, int w, int h, boolean steps) {
            super(x, y, w, h, Component.m_237113_("Received evidence. Arrow keys navigate; Enter reads detail."),
                    b -> {}, f_252438_);
            this.steps = steps;
        }

        /**
         * Both render entry points draw through paint.
         */
        public void m_87963_(GuiGraphics c, int mx, int my, float delta) {
            paint(c, mx, my);
        }

        public void renderWidget(GuiGraphics c, int mx, int my, float delta) {
            paint(c, mx, my);
        }

        /**
         * Draws only the visible slice: rows from listOffset / rh up to (listOffset + height) / rh
         * + 2, which covers partly visible rows. With rh 40, offset 100 and height 200 that is
         * indices 2 to 8.
         */
        private void paint(GuiGraphics c, int mx, int my) {
            List<Map<String, Object>> list = steps ? maps(view.get("rewindSteps")) : rows;
            int rh = steps ? stepRowHeight() : eventRowHeight();
            // listOffset is clamped here, at paint time, to the scrollable range; key and scroll
            // handlers may push it past the end and rely on this.
            int max = Math.max(0, list.size() * rh - m_93694_());
            listOffset = Math.max(0, Math.min(listOffset, max));
            c.m_280588_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_());
            // Backgrounds and separators are drawn in a first pass and text in a second pass over
            // the same range.
            int start = listOffset / rh, end = Math.min(list.size(), (listOffset + m_93694_()) / rh + 2);
            for (int i = start; i < end; i++) {
                Map<String, Object> event = list.get(i);
                int y = m_252907_() + i * rh - listOffset;
                // Highlighting needs both the index and the event id to match, so an index left
                // over from different rows does not highlight the wrong event.
                boolean chosen = !steps && i == selectedIndex && str(event, "event_id").equals(selectedId);
                boolean hover = mx >= m_252754_() && mx < m_252754_() + m_5711_() && my >= y && my < y + rh;
                if (chosen || hover) CompanionTheme.box(c, m_252754_() + 2, y + 1, m_5711_() - 7, rh - 2,
                        chosen ? 0xFF263D44 : CompanionTheme.RAISED);
                if (chosen) c.m_280509_(m_252754_() + 2, y + 3, m_252754_() + 4, y + rh - 3, CompanionTheme.GOLD);
                if (!steps) {
                    CompanionTheme.box(c, m_252754_() + 10, y + 7, 12, 12, CompanionTheme.RAISED);
                }
                c.m_280509_(m_252754_() + 10, y + rh - 1, m_252754_() + m_5711_() - 10, y + rh, CompanionTheme.LINE);
            }
            for (int i = start; i < end; i++) {
                Map<String, Object> event = list.get(i);
                int y = m_252907_() + i * rh - listOffset;
                if (steps) {
                    boolean overwrite = bool(event, "will_overwrite_unmatched_state");
                    CompanionTheme.text(c, "#" + num(event, "row") + "  " + readable(event.get("position"))
                            + "  ·  " + num(event, "actions") + " logged actions",
                            m_252754_() + 10, y + (compact() ? 3 : 5), CompanionTheme.TEXT);
                    // Step rows split the width into three columns: target, latest logged and
                    // current state. The current column turns to the warning colour when the step
                    // will overwrite unmatched state.
                    int col = (m_5711_() - 32) / 3;
                    int label = compact() ? 14 : 18, value = compact() ? 25 : 29;
                    int reason = compact() ? 37 : 52;
                    CompanionTheme.text(c, "HISTORICAL TARGET", m_252754_() + 10, y + label, CompanionTheme.TEAL);
                    CompanionTheme.text(c, "LATEST LOGGED", m_252754_() + 20 + col, y + label, CompanionTheme.MUTED);
                    CompanionTheme.text(c, "CURRENT INSPECTED", m_252754_() + 30 + col * 2, y + label,
                            overwrite ? CompanionTheme.WARNING : CompanionTheme.MUTED);
                    if (compact()) {
                        CompanionTheme.text(c, CompanionTheme.fit(str(event, "restore"), col), m_252754_() + 10,
                                y + value, CompanionTheme.TEAL);
                        CompanionTheme.text(c, CompanionTheme.fit(str(event, "latest_logged"), col),
                                m_252754_() + 20 + col, y + value, CompanionTheme.TEXT);
                        CompanionTheme.text(c, CompanionTheme.fit(str(event, "current_at_preview"), col),
                                m_252754_() + 30 + col * 2, y + value, overwrite ? CompanionTheme.WARNING : CompanionTheme.TEXT);
                    } else {
                        wrapped(c, str(event, "restore"), m_252754_() + 10, y + value, col, CompanionTheme.TEAL, 2);
                        wrapped(c, str(event, "latest_logged"), m_252754_() + 20 + col, y + value, col, CompanionTheme.TEXT, 2);
                        wrapped(c, str(event, "current_at_preview"), m_252754_() + 30 + col * 2, y + value, col,
                                overwrite ? CompanionTheme.WARNING : CompanionTheme.TEXT, 2);
                    }
                    // Last line of a step: the RewindEvidence classification name followed by the
                    // server's reason.
                    CompanionTheme.text(c, CompanionTheme.fit(
                            RewindEvidence.classification(event).name() + " · " + str(event, "reason"),
                            m_5711_() - 20), m_252754_() + 10, y + reason, overwrite ? CompanionTheme.WARNING : CompanionTheme.MUTED);
                } else {
                    // rowDisplays can be shorter than rows until prepareRows runs. In that case
                    // the colour comes straight from the outcome and only the glyph is drawn.
                    RowDisplay display = i < rowDisplays.size() ? rowDisplays.get(i) : null;
                    int color = display == null ? outcomeColor(str(event, "outcome")) : display.color;
                    CompanionTheme.text(c, actionGlyph(str(event, "action")), m_252754_() + 13, y + 9, color);
                    if (display != null) {
                        CompanionTheme.text(c, display.identity, m_252754_() + 29,
                                y + (compact() ? 2 : 5), CompanionTheme.TEXT);
                        CompanionTheme.text(c, display.time, m_252754_() + m_5711_() - 94,
                                y + (compact() ? 2 : 5), CompanionTheme.MUTED);
                        CompanionTheme.text(c, display.object, m_252754_() + 29,
                                y + (compact() ? 12 : 17), CompanionTheme.MUTED);
                        CompanionTheme.text(c, display.location, m_252754_() + 29,
                                y + (compact() ? 22 : 28), color);
                    }
                }
            }
            c.m_280618_();
            scrollbar(c, m_252754_() + m_5711_() - 3, m_252907_(), m_93694_(), listOffset, list.size() * rh);
            if (m_93696_()) CompanionTheme.border(c, m_252754_(), m_252907_(), m_5711_(), m_93694_(), CompanionTheme.GOLD);
        }

        /**
         * A left click inside the bounds maps y to a row index using the scroll offset. Event rows
         * select; step rows open the step dialog and return without the focus handling below.
         */
        @Override public boolean m_6375_(double x, double y, int button) {
            if (button == 0 && x >= m_252754_() && x < m_252754_() + m_5711_() && y >= m_252907_()
                    && y < m_252907_() + m_93694_()) {
                if (!steps) {
                    int index = ((int) y - m_252907_() + listOffset) / eventRowHeight();
                    if (index >= 0 && index < rows.size()) select(index);
                } else {
                    int index = ((int) y - m_252907_() + listOffset) / stepRowHeight();
                    List<Map<String, Object>> review = maps(view.get("rewindSteps"));
                    if (index >= 0 && index < review.size()) { stepDetails(review.get(index)); return true; }
                }
                // The widget marks itself with m_93692_(true) and hands itself to the screen's
                // m_7522_, which also happens for clicks below the last row.
                m_93692_(true);
                CompanionScreen.this.m_7522_(this);
                return true;
            }
            return false;
        }

        /**
         * Step mode scrolls by one step row and opens the step at the top of the view on Enter.
         * Event mode moves the selection and keeps it visible.
         */
        @Override public boolean m_7933_(int key, int scan, int mods) {
            if (steps) {
                if (key == GLFW.GLFW_KEY_DOWN) { listOffset += stepRowHeight(); return true; }
                if (key == GLFW.GLFW_KEY_UP) { listOffset = Math.max(0, listOffset - stepRowHeight()); return true; }
                if (key == GLFW.GLFW_KEY_ENTER) {
                    List<Map<String, Object>> review = maps(view.get("rewindSteps"));
                    if (!review.isEmpty()) stepDetails(review.get(Math.min(review.size() - 1,
                            listOffset / stepRowHeight())));
                    return true;
                }
            } else {
                int next = selectedIndex;
                // With no selection, Down and Up both land on row 0. With no rows, every target is
                // −1 and fails the range check below.
                if (key == GLFW.GLFW_KEY_DOWN) next = Math.min(rows.size() - 1, selectedIndex + 1);
                else if (key == GLFW.GLFW_KEY_UP) next = Math.max(0, selectedIndex - 1);
                else if (key == GLFW.GLFW_KEY_HOME) next = 0;
                else if (key == GLFW.GLFW_KEY_END) next = rows.size() - 1;
                else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { readDetail(); return true; }
                // Keeps the new row in view. With rh 40, height 200, offset 0 and next 6: (6 + 1)
                // × 40 = 280 > 200, so the offset becomes 80.
                if (next != selectedIndex && next >= 0 && next < rows.size()) {
                    int rh = eventRowHeight();
                    select(next);
                    if (next * rh < listOffset) listOffset = next * rh;
                    if ((next + 1) * rh > listOffset + m_93694_()) listOffset = (next + 1) * rh - m_93694_();
                    return true;
                }
            }
            // Page keys move a full height in both modes; the upper bound is applied in paint.
            if (key == GLFW.GLFW_KEY_PAGE_DOWN) { listOffset += m_93694_(); return true; }
            if (key == GLFW.GLFW_KEY_PAGE_UP) { listOffset = Math.max(0, listOffset - m_93694_()); return true; }
            return super.m_7933_(key, scan, mods);
        }
    }

    /**
     * Focus target and border for the detail area; renderDetail draws the content. Its keys only
     * change detailOffset, which renderDetail clamps.
     */
    private final class DetailPane extends Button {
        DetailPane(int x, int y, int w, int h) {
            super(x, y, w, h, Component.m_237113_("Scrollable evidence detail"), b -> {}, f_252438_);
        }

        public void m_87963_(GuiGraphics c, int mx, int my, float delta) {
            paint(c);
        }

        public void renderWidget(GuiGraphics c, int mx, int my, float delta) {
            paint(c);
        }

        private void paint(GuiGraphics c) {
            if (m_93696_()) CompanionTheme.border(c, m_252754_(), m_252907_(), m_5711_(), m_93694_(), CompanionTheme.GOLD);
        }

        @Override public boolean m_7933_(int key, int scan, int mods) {
            if (key == GLFW.GLFW_KEY_DOWN) { detailOffset += 22; return true; }
            if (key == GLFW.GLFW_KEY_UP) { detailOffset = Math.max(0, detailOffset - 22); return true; }
            if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
                detailOffset += Math.max(22, m_93694_() - 12);
                return true;
            }
            if (key == GLFW.GLFW_KEY_PAGE_UP) {
                detailOffset = Math.max(0, detailOffset - Math.max(22, m_93694_() - 12));
                return true;
            }
            if (key == GLFW.GLFW_KEY_HOME) {
                detailOffset = 0;
                return true;
            }
            if (key == GLFW.GLFW_KEY_END) {
                // End jumps to the full layout height; renderDetail then clamps it to the last
                // visible page.
                detailOffset = detailLayout == null ? 0 : detailLayout.totalHeight();
                return true;
            }
            return super.m_7933_(key, scan, mods);
        }
    }

    /**
     * Stores index, id and the current session together so selected() accepts the row, and
     * publishes it as focused evidence for the tick's fallback reselection.
     */
    private void select(int index) {
        selectedIndex = index;
        selectedId = str(rows.get(index), "event_id");
        selectedSession = session();
        detailOffset = 0;
        CompanionClient.setFocusedEvidence(rows.get(index));
    }

    /**
     * Opens an information dialog describing one review step, including the overwrite warning when
     * the step has the will_overwrite_unmatched_state flag.
     */
    private void stepDetails(Map<String, Object> step) {
        f_96541_.m_91152_(CompanionDialog.info(this, "Historical position review",
                "Position: " + readable(step.get("position")) + "\nDimension: " + str(rewind(), "dimension")
                        + "\nCollapsed logged actions: " + num(step, "actions")
                        + "\n\nHISTORICAL TARGET\n" + str(step, "restore")
                        + "\n\nLATEST SELECTED LOGGED STATE\n" + str(step, "latest_logged")
                        + "\n\nCURRENT INSPECTED STATE\n" + str(step, "current_at_preview")
                        + "\n\n" + (bool(step, "will_overwrite_unmatched_state") ? "OVERWRITE DIFFERENCE: "
                        + "restoring the target intentionally replaces unmatched current state.\n" : "")
                        + "Server reason: " + str(step, "reason") + "\n\nPlan: " + str(step, "plan")
                        + "\nThis is received historical evidence, not a live chunk. Preview never mutates world blocks."));
    }

    /**
     * Mirrors the source cycle; empty or unrecognised values display as Local.
     */
    private String sourceLabel() {
        return switch (filters.get("source")) {
            case "combined" -> "Combined";
            case "central" -> "Central";
            default -> "Local";
        };
    }

    /**
     * With no box filter, opens the scope editor instead of searching. Otherwise the search is
     * sent only 500 ms after the last edit and 1 s after the last search. An edit 300 ms ago gets
     * the wait notice instead.
     */
    private void search() {
        if (filters.get("box").isBlank()) {
            f_96541_.m_91152_(new SearchScopeScreen(this, filters.query(false)));
            return;
        }
        if (!validSearch()) return;
        long now = System.currentTimeMillis();
        if (now - lastEdit >= 500 && now - lastSearch >= 1000) {
            // Only an accepted attempt records lastSearch; a rate-limited one leaves the
            // one-second window where it was.
            lastSearch = now; currentPage = 1; listOffset = 0;
            submit(engine().search(filters.query(false)));
        } else {
            flash("Wait a moment before submitting the next search.");
        }
    }

    /**
     * The capability checked depends on the source, for example "combined_search"; an empty source
     * checks "local_search".
     */
    private boolean validSearch() {
        return validation(false).valid() && searchErrors.isEmpty()
                && feature(fallback(filters.get("source"), "local") + "_search");
    }

    /**
     * Checks filters.errors(true) directly rather than the cached rewindErrors, so a keyboard
     * preview sees the current field state even before any render refreshed the cache.
     */
    private void preview() {
        // Ctrl+Enter takes the same checks as the Advanced preview button.
        if (selectionEditable() && validation(true).valid() && filters.errors(true).isEmpty()) {
            Models.Submission result = engine().rewindPreview(filters.query(true));
            // Scroll and page reset only when the request was actually sent; submit still reports
            // an unsent result.
            if (result.sent()) { listOffset = 0; rewindPage = 1; }
            submit(result);
        }
    }

    /**
     * The page counter moves only after the engine reports the request as sent, so a rejected page
     * leaves the displayed page as it was.
     */
    private void page(int n) { Models.Submission result = engine().page(n); if (result.sent()) { currentPage = n; listOffset = 0; } submit(result); }
    private void loadRewindPage(int n) { Models.Submission result = engine().rewindPage(n); if (result.sent()) { rewindPage = n; listOffset = 0; } submit(result); }
    /**
     * Requests full detail by the selected row's server row number; does nothing without a valid
     * selection.
     */
    private void readDetail() { if (selected() != null) submit(engine().detail((int) num(selected(), "row"))); }
    /**
     * Nulls both validation caches so the next validation() call asks the engine again even for
     * unchanged query text. An unsent result flashes the engine's message or a default; a sent one
     * clears the notice.
     */
    private void submit(Models.Submission result) {
        searchValidation = null;
        rewindValidation = null;
        if (!result.sent()) flash(result.message().isBlank() ? "Request was not sent." : result.message());
        else notice = "";
    }
    /**
     * Notices last 6.5 s; a new flash replaces the previous text and restarts the timer.
     */
    private void flash(String message) { notice = message; noticeUntil = System.currentTimeMillis() + 6500; }

    /**
     * Validates the operation once, when the dialog opens, and embeds the request size. The
     * dialog's check returns "" when that validation passed or the joined errors otherwise, and
     * its action sends the same op and fields.
     */
    private void asyncConfirm(String op, Map<String, ?> fields, String title, String explanation) {
        Models.Validation validation = engine().validate(op, fields);
        f_96541_.m_91152_(new CompanionDialog(this, title, explanation
                + "\n\nThis replaces any active asynchronous investigation operation, including a pending combined central stage. "
                + "The loaded snapshot remains available.\n\n"
                + effectiveScope() + "\nRequest size: " + validation.utf16Length() + " / 220 UTF-16 units.",
                null, "", "Continue", value -> validation.valid() ? "" : String.join("; ", validation.errors().values()),
                value -> submit(engine().request(op, fields))));
    }

    /**
     * Confirms before cancelling: on the Rewind tab it sends rewind_cancel, otherwise
     * ClientEngine.cancel().
     */
    private void confirmCancel(boolean rewind) {
        f_96541_.m_91152_(new CompanionDialog(this,
                rewind ? "Cancel restoration" : "Cancel investigation",
                rewind ? "Stop further restoration work. Already applied changes remain in the world and are not undone. Completed counts remain visible."
                        : "Cancel the current investigation operation and clear its server results. A completed server export or protection may already have succeeded.",
                null, "", rewind ? "Cancel job" : "Cancel search",
                value -> "", value -> submit(rewind ? engine().request("rewind_cancel", Map.of()) : engine().cancel())));
    }

    private void reviewApply() {
        Map<String, Object> r = rewind();
        String plan = str(r, "plan");
        // The plan and generation are captured when the dialog opens; the confirmation compares
        // them with a fresh uiState.
        long gen = generation;
        String body = "Apply this exact reviewed plan to the selected area.\n\n"
                + selectionText(r) + "\nReviewed historical filters: "
                + fallback(str(r, "query"), "Default previous 24 hours; no additional filters")
                + "\n\n" + num(r, "blocks") + " positions; "
                + num(r, "overwrite_count") + " overwrite differences; " + num(r, "skipped")
                + " skipped; " + num(r, "unsupported_evidence") + " unsupported evidence records.\n"
                + "Received preview steps: " + maps(view.get("rewindSteps")).size() + " / "
                + num(r, "blocks") + ". Review additional pages before continuing when needed.\n\n"
                + "Historical target restores the state before the oldest selected action. "
                + "Differences between current and latest logged state WILL be overwritten. "
                + "Filtering one actor can overwrite later work by others at the same positions.\n\n"
                + "Block entities, inventory/NBT, entities and unloaded chunks are unsupported. "
                + "Server skip reasons remain authoritative. Already applied changes remain after cancellation.\n\n"
                + "Exact plan: " + plan + "\nExpiry is conservative; a new token always requires a new explicit review.";
        f_96541_.m_91152_(new CompanionDialog(this, "Apply historical block restoration", body,
                "Type APPLY to confirm this plan", "", "Apply exact plan", value -> {
            // Confirmation needs the exact, case-sensitive text APPLY. It also needs the same
            // generation, the same plan token and canApply in the current state, otherwise the
            // stale message is returned.
            if (!value.equals("APPLY")) return "Type APPLY to confirm.";
            Map<String, Object> current = engine().uiState();
            return num(current, "generation") == gen && str(map(current, "rewind"), "plan").equals(plan)
                    && bool(current, "canApply") ? "" : "This plan is stale or expired. Return and request a fresh preview.";
        }, value -> submit(engine().applyReviewedPlan(plan))));
    }

    private void actions() { f_96541_.m_91152_(new ActionMenu()); }
    private void settings() { f_96541_.m_91152_(new SettingsMenu()); }

    /**
     * Reruns the summary at page + delta. Server inventories resend "servers". Aggregates resend
     * with the current session and the group now shown on the group button.
     */
    private void summaryPage(int delta) {
        Map<String, Object> summary = map(view, "summary");
        int page = (int) num(summary, "page") + delta;
        if (str(summary, "kind").equals("servers")) submit(engine().request("servers", Map.of("page", page)));
        else submit(engine().request("aggregate", Map.of("session", session(), "group", aggregateGroup, "page", page)));
    }

    /**
     * In evidence map mode a left click that hits a point selects the matching row and consumes
     * the click; otherwise the event falls through to the widgets.
     */
    @Override public boolean m_6375_(double x, double y, int button) {
        if (tab == 0 && mapMode && button == 0) {
            String dimension = selected() == null
                    ? (mapPoints.isEmpty() ? "" : mapPoints.get(0).dimension())
                    : str(selected(), "dimension");
            EvidenceMap.Point hit = EvidenceMap.hitTest(listX + 3, listY, listW - 6, listH, mapPoints,
                    dimension, selectedId, x, y);
            if (hit != null) for (int i = 0; i < rows.size(); i++) {
                if (str(rows.get(i), "event_id").equals(hit.eventId())) {
                    select(i);
                    return true;
                }
            }
        }
        return super.m_6375_(x, y, button);
    }

    /**
     * One wheel notch moves 30 pixels in signals (clamped to 0–12,000) or in detail (0–16,000).
     * Detail applies on the narrow detail tab or with the pointer right of detailX in the split
     * layout. The list moves 35 pixels with only a lower bound; paint applies the upper one.
     */
    public boolean m_6050_(double x, double y, double amount) {
        if (tab == 2) signalsOffset = Math.max(0, Math.min(12_000, signalsOffset - (int) (amount * 30)));
        else if (tab == 0 && (detailTab || detailW > 0 && x >= detailX)) detailOffset = Math.max(0, Math.min(16_000, detailOffset - (int) (amount * 30)));
        else listOffset = Math.max(0, listOffset - (int) (amount * 35));
        return true;
    }

    /**
     * Ignores horizontal scrolling and forwards the vertical amount.
     */
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return m_6050_(x, y, vertical);
    }

    @Override public boolean m_7933_(int key, int scan, int mods) {
        // Ctrl+Enter searches on Evidence and previews on Rewind; on Signals it does nothing, but
        // it is still consumed.
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_ENTER) {
            if (tab == 0) search();
            else if (tab == 1) preview();
            return true;
        }
        // Ctrl+Backspace opens the rewind cancellation on tab 1 and the investigation cancellation
        // on any other tab, Signals included.
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_BACKSPACE) {
            confirmCancel(tab == 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_F6) {
            if (tab == 0) {
                // Narrow layouts flip between the list and the detail tab, rebuild, then focus
                // whichever widget now exists. Wide layouts alternate focus between the detail
                // pane and the list.
                if (f_96543_ < 640) {
                    detailTab = !detailTab;
                    m_169413_();
                    m_7856_();
                    if (detailPane != null) m_7522_(detailPane);
                    else if (listWidget != null) m_7522_(listWidget);
                } else if (detailPane != null && m_7222_() != detailPane)
                    m_7522_(detailPane);
                else if (listWidget != null) m_7522_(listWidget);
            }
            return true;
        }
        // Signals paging moves by the content height minus 12, at least 40 pixels.
        if (tab == 2 && key == GLFW.GLFW_KEY_PAGE_DOWN) {
            signalsOffset += Math.max(40, listH - 12);
            return true;
        }
        if (tab == 2 && key == GLFW.GLFW_KEY_PAGE_UP) {
            signalsOffset = Math.max(0, signalsOffset - Math.max(40, listH - 12));
            return true;
        }
        if (tab == 2 && key == GLFW.GLFW_KEY_HOME) {
            signalsOffset = 0;
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Sub-screen of actions on the selected event or snapshot. Each entry first returns to the
     * workspace and then runs its action, so any dialog the action opens replaces the workspace
     * rather than this menu.
     */
    private final class ActionMenu extends CompanionBaseScreen {
        ActionMenu() { super(Component.m_237113_("Evidence actions")); }
        @Override protected void m_7856_() {
            int x = 16, w = (f_96543_ - 44) / 2, y = 69;
            // Copy and bookmark entries need a valid selection; server entries also need the
            // advertised capability.
            menu(x, y, w, "Copy event ID", selected() != null, () -> copy("event_id"));
            menu(x + w + 12, y, w, "Copy coordinates", selected() != null, () -> copy("coordinates"));
            menu(x, y + 27, w, "Copy UTC time", selected() != null, () -> copy("utc"));
            menu(x + w + 12, y + 27, w, "Bookmark + local note", selected() != null, CompanionScreen.this::bookmark);
            menu(x, y + 54, w, "Protect with case ID", feature("protect") && selected() != null,
                    CompanionScreen.this::protect);
            menu(x + w + 12, y + 54, w, "Server export", feature("export") && !snapshot().isEmpty(),
                    () -> asyncConfirm("export", Map.of("session", session()), "Export server snapshot",
                            "The server writes NDJSON and returns an artifact path. There is no download operation. Partial evidence remains partial."));
            menu(x, y + 81, w, "Save query by name", feature("save") && !snapshot().isEmpty(),
                    () -> named(false));
            menu(x + w + 12, y + 81, w, "Run named query", feature("run"), () -> named(true));
            // Local export needs at least one row shown; it writes the rows as currently filtered
            // and sorted.
            menu(x, y + 108, w, "Export received rows locally", !rows.isEmpty(), CompanionScreen.this::localExport);
            menu(x + w + 12, y + 108, w, "Read local bookmarks", true,
                    () -> LocalEvidence.bookmarks(s -> f_96541_.m_91152_(CompanionDialog.info(CompanionScreen.this, "Local bookmarks", s))));
            // The toggle nulls the detail layout, since technicalDetails is not part of the layout
            // cache key.
            menu(x + w + 12, y + 135, w, technicalDetails ? "Show incident summary"
                            : "Show technical details",
                    selected() != null, () -> {
                        technicalDetails = !technicalDetails;
                        detailLayout = null;
                        detailOffset = 0;
                    });
            menu(x, y + 135, w, "Preview rollback from search",
                    !snapshot().isEmpty() && !bool(view, "pending"),
                    () -> f_96541_.m_91152_(
                            new SearchRollbackScreen(CompanionScreen.this,
                                    str(snapshot(), "filters"))));
            m_142416_(new CompanionTheme.Button(16, f_96544_ - 32, 100, 20, "Back  [Esc]", false, this::m_7379_));
        }
        /**
         * Menu buttons are built active or not when the menu opens and do not re-evaluate while it
         * stays open.
         */
        private void menu(int x, int y, int w, String label, boolean active, Runnable action) {
            CompanionTheme.Button b = m_142416_(new CompanionTheme.Button(x, y, w, 21, label, false, () -> { f_96541_.m_91152_(CompanionScreen.this); action.run(); }));
            b.f_93623_ = active;
            if (!active) b.m_257544_(Tooltip.m_257550_(Component.m_237113_("Requires an active selected "
                    + "snapshot and the server's advertised capability.")));
        }
        @Override protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
            c.m_280509_(0, 0, f_96543_, f_96544_, CompanionTheme.BASE);
            CompanionTheme.text(c, "LOGBOOK / EVIDENCE ACTIONS", 16, 16, CompanionTheme.GOLD);
            wrapped(c, "Local bookmarks are references, not holds. Server actions use the selected session "
                    + "and await a server outcome.", 16, 35, f_96543_ - 32, CompanionTheme.MUTED, 2);
            renderChildren(c, mx, my, delta);
        }
        @Override public void m_7379_() { f_96541_.m_91152_(CompanionScreen.this); }
        @Override public boolean m_7043_() { return false; }
        /**
         * Returns to a fresh workspace when the engine's connection generation no longer equals
         * the generation this workspace last took from the view.
         */
        @Override public void m_86600_() { if (CompanionScreen.this.engine().connectionGeneration() != generation) f_96541_.m_91152_(new CompanionScreen()); }
    }

    /**
     * Preference sub-screen. Overlay, marker and HUD flags live in CompanionClient, while
     * localTime is a field of the workspace. Each toggle rebuilds this menu so its label updates.
     */
    private final class SettingsMenu extends CompanionBaseScreen {
        SettingsMenu() { super(Component.m_237113_("Companion preferences")); }
        @Override protected void m_7856_() {
            int overlayWidth = (f_96543_ - 40) * 2 / 3;
            m_142416_(new CompanionTheme.Button(16, 66, overlayWidth, 22,
                    CompanionClient.overlaysEnabled() ? "Historical overlay: on"
                            : "Historical overlay: off", false, () -> {
                        CompanionClient.setOverlaysEnabled(!CompanionClient.overlaysEnabled());
                        m_169413_();
                        m_7856_();
                    }));
            CompanionTheme.Button cap = m_142416_(new CompanionTheme.Button(24 + overlayWidth,
                    66, f_96543_ - 40 - overlayWidth, 22, "Cap: " + CompanionClient.overlayCap(), false, () -> {
                        int current = CompanionClient.overlayCap();
                        // Cycles the overlay cap: 32 or less → 64, 64 or less → 128, anything
                        // above → 32, so a cap of 100 becomes 32.
                        CompanionClient.setOverlayCap(current <= 32 ? 64 : current <= 64 ? 128 : 32);
                        m_169413_();
                        m_7856_();
                    }));
            cap.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Lower the shared world marker limit to 32, 64 or 128. Markers remain within 64 "
                            + "blocks and are culled by distance and view.")));
            // localTime is part of the detail layout cache key, so the next detail draw rebuilds
            // with or without the local time.
            m_142416_(new CompanionTheme.Button(16, 94, f_96543_ - 32, 22,
                    localTime ? "Time: UTC + labelled local" : "Time: UTC only", false, () -> {
                        localTime = !localTime;
                        m_169413_();
                        m_7856_();
                    }));
            m_142416_(new CompanionTheme.Button(16, 122, f_96543_ - 32, 22,
                    CompanionClient.focusedLocationEnabled() ? "Selected evidence location marker: on"
                            : "Selected evidence location marker: off", false, () -> {
                        CompanionClient.setFocusedLocationEnabled(
                                !CompanionClient.focusedLocationEnabled());
                        m_169413_();
                        m_7856_();
                    }));
            m_142416_(new CompanionTheme.Button(16, 150, f_96543_ - 32, 22,
                    CompanionClient.pinnedHudEnabled() ? "Pinned in-world evidence summary: on"
                            : "Pinned in-world evidence summary: off", false, () -> {
                        CompanionClient.setPinnedHudEnabled(
                                !CompanionClient.pinnedHudEnabled());
                        m_169413_();
                        m_7856_();
                    }));
            // Help dialog opened with this menu as parent, so closing it returns here.
            m_142416_(new CompanionTheme.Button(16, 178, f_96543_ - 32, 22, "Keyboard help & privacy", false,
                    () -> f_96541_.m_91152_(CompanionDialog.info(this, "Keyboard & privacy",
                            "F8 opens the in-world dock. F9 inspects the block under your crosshair. "
                                    + "Both bindings can be changed in Minecraft Controls. Outside click closes the "
                                    + "dock and returns to the world without using that click on a block.\n\n"
                                    + "Tab / Shift+Tab moves between controls. Arrow keys navigate the single "
                                    + "virtualized list; Enter loads selected detail. Page Up / Page Down scroll "
                                    + "long views. Ctrl+Enter submits search or preview. Ctrl+Backspace opens "
                                    + "cancellation. F6 switches narrow detail tab. Escape closes without cancelling "
                                    + "server work.\n\nAll timestamps are UTC unless a second local display is enabled. "
                                    + "Unknown time stays unknown.\n\nNo evidence is persisted automatically. "
                                    + "Bookmark and local export actions explicitly write into the game directory's "
                                    + "logbook-companion folder. No telemetry, credentials, or incident details are "
                                    + "uploaded. Historical overlays default off and render received preview steps "
                                    + "only. Selected event location markers never load chunks or change blocks."
                                    + "\n\nPer-connection evidence and plan tokens clear on disconnect. Settings "
                                    + "here last for this workspace. No destructive request queue is persisted."))));
            m_142416_(new CompanionTheme.Button(16, f_96544_ - 32, 100, 20, "Back  [Esc]", false, this::m_7379_));
        }
        @Override protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
            c.m_280509_(0, 0, f_96543_, f_96544_, CompanionTheme.BASE);
            CompanionTheme.text(c, "LOGBOOK / PREFERENCES", 16, 16, CompanionTheme.GOLD);
            CompanionTheme.text(c, "Quiet by default. No idle polling or automatic evidence files.", 16, 37, CompanionTheme.MUTED);
            renderChildren(c, mx, my, delta);
        }
        @Override public void m_7379_() { f_96541_.m_91152_(CompanionScreen.this); }
        @Override public boolean m_7043_() { return false; }
        @Override public void m_86600_() { if (CompanionScreen.this.engine().connectionGeneration() != generation) f_96541_.m_91152_(new CompanionScreen()); }
    }

    /**
     * Coordinates and UTC are formatted by the helpers below; any other key copies the raw string
     * field, empty when absent.
     */
    private void copy(String key) {
        Map<String, Object> event = selected();
        if (event == null) return;
        String value = switch (key) {
            case "coordinates" -> coordinates(event);
            case "utc" -> utc(event);
            default -> str(event, key);
        };
        f_96541_.f_91068_.m_90911_(value);
        flash("Copied plain text locally.");
    }
    /**
     * The dialog check rejects notes longer than 512 characters; the bookmark write reports back
     * through flash.
     */
    private void bookmark() {
        Map<String, Object> event = selected();
        if (event == null) return;
        f_96541_.m_91152_(new CompanionDialog(this, "Bookmark locally",
                "Save a local reference keyed by exact event ID and source server. This does not protect server "
                        + "evidence and cannot retrieve an expired event.\n\n"
                        + str(event, "server_id") + " / " + str(event, "event_id"),
                "Optional local note", "", "Save bookmark", note -> note.length() > 512
                ? "Keep notes within 512 characters." : "", note -> LocalEvidence.bookmark(event, note, this::flash)));
    }
    /**
     * Captures the session and row when the dialog opens. The check rejects a blank case ID, a
     * session that changed since then, and anything the engine's validation refuses, in that
     * order.
     */
    private void protect() {
        Map<String, Object> event = selected();
        if (event == null) return;
        String token = session();
        int row = (int) num(event, "row");
        f_96541_.m_91152_(new CompanionDialog(this, "Protect evidence",
                "Request server protection with an explicit case ID. Pending is not a hold. The final response can "
                        + "report separate local and central outcomes. This replaces pending asynchronous investigation work.\n\n"
                        + "Event: " + str(event, "event_id") + "\n" + effectiveScope(),
                "Case ID", "", "Request protection", value -> {
                    if (value.isBlank()) return "A nonblank case ID is required.";
                    if (!session().equals(token)) return "The snapshot changed. Select the event again.";
                    Models.Validation v = engine().validate("protect",
                            Map.of("session", token, "row", row, "case", value));
                    return v.valid() ? "" : String.join("; ", v.errors().values());
                }, value -> submit(engine().request("protect",
                        Map.of("session", token, "row", row, "case", value)))));
    }
    /**
     * Names must match 1–32 ASCII letters, digits, _ or -. Saving also requires the session seen
     * at open; running sends only the name.
     */
    private void named(boolean run) {
        String token = session();
        f_96541_.m_91152_(new CompanionDialog(this, run ? "Run saved query" : "Save query by name",
                (run ? "Run a query owned by your moderator identity. Relative time is evaluated again."
                        : "Save the active server query under your moderator identity. Reusing a name replaces it.")
                        + " No enumeration, rename or delete API exists. This replaces active asynchronous investigation work.",
                "Query name: 1–32 letters, digits, _ or -", "", run ? "Run query" : "Save query",
                value -> {
                    if (!value.matches("[A-Za-z0-9_-]{1,32}")) return "Use 1–32 ASCII letters, digits, _ or -.";
                    if (!run && !session().equals(token)) return "Snapshot changed; reopen Save query.";
                    return "";
                }, value -> submit(engine().request(run ? "run" : "save",
                        run ? Map.of("name", value) : Map.of("session", token, "name", value)))));
    }
    /**
     * Takes the rows, scope and flags when the dialog opens, so the written file matches what was
     * shown then even if new results arrive before confirmation.
     */
    private void localExport() {
        List<Map<String, Object>> received = List.copyOf(rows);
        Map<String, Object> scope = Map.copyOf(snapshot());
        boolean incomplete = bool(view, "incomplete");
        boolean oldRows = bool(view, "oldRows");
        f_96541_.m_91152_(new CompanionDialog(this, "Export received evidence locally",
                "Write a local NDJSON copy of " + received.size() + " received records and their effective scope "
                        + "into your game directory. Unreceived pages are not included. Partial results remain partial. "
                        + "This is separate from server export and protection.",
                null, "", "Write local file", value -> "", value -> LocalEvidence.exportRows(received, scope,
                incomplete, oldRows, this::flash)));
    }

    private Map<String, Object> snapshot() { return map(view, "snapshot"); }
    /**
     * Caches one validation per mode, keyed by the query text. A cache miss also refreshes the
     * matching filter error map, which is why render code calls this before it reads those maps.
     */
    private Models.Validation validation(boolean rewind) {
        String query = filters.query(rewind);
        if (rewind) {
            if (rewindValidation == null || !query.equals(validatedRewindQuery)) {
                validatedRewindQuery = query;
                rewindValidation = engine().validate("rewind_preview", Map.of("query", query));
                rewindErrors = filters.errors(true);
            }
            return rewindValidation;
        }
        if (searchValidation == null || !query.equals(validatedQuery)) {
            validatedQuery = query;
            searchValidation = engine().validate("search", Map.of("query", query));
            searchErrors = filters.errors(false);
        }
        return searchValidation;
    }
    /**
     * Fits each row's text to the current list width once: identity to listW − 118, time to 88,
     * object and location lines to listW − 40. A zero timestamp shows as "unknown UTC".
     */
    private void prepareRows() {
        // Skips the rebuild when the width is unchanged, or when there is no positive width to fit
        // to.
        if (listW <= 0 || rowDisplayWidth == listW) return;
        rowDisplayWidth = listW;
        List<RowDisplay> prepared = new ArrayList<>(rows.size());
        for (Map<String, Object> event : rows) {
            String actor = EvidenceText.actorLabel(event);
            String time = num(event, "timestamp") == 0 ? "unknown UTC"
                    : CLOCK.format(Instant.ofEpochMilli(num(event, "timestamp")));
            prepared.add(new RowDisplay(
                    CompanionTheme.fit(actor + " · " + EvidenceText
                            .action(event), listW - 118),
                    CompanionTheme.fit(time, 88),
                    CompanionTheme.fit(EvidenceText
                            .objectLine(event), listW - 40),
                    CompanionTheme.fit(EvidenceText
                            .displayLocation(event), listW - 40),
                    outcomeColor(str(event, "outcome"))));
        }
        rowDisplays = List.copyOf(prepared);
    }
    /**
     * Layouts switch to compact when f_96544_ is 280 or less; row heights and many offsets depend
     * on this.
     */
    private boolean compact() { return f_96544_ <= 280; }
    private int eventRowHeight() { return compact() ? 32 : 40; }
    private int stepRowHeight() { return compact() ? 48 : 65; }
    private Map<String, Object> rewind() { return map(view, "rewind"); }
    private String session() { return str(snapshot(), "session"); }
    private boolean ready() { return str(view, "availability").equals("READY"); }
    /**
     * "search" is resolved to the source-specific capability; other names go straight to the
     * engine.
     */
    private boolean feature(String name) {
        if (name.equals("search")) return feature(fallback(filters.get("source"), "local") + "_search");
        return engine().feature(name);
    }
    /**
     * Editable in any phase outside the busy set, including an empty phase and ready, complete,
     * failed or cancelled.
     */
    private boolean selectionEditable() {
        return !Set.of("running", "paused", "persisting", "waiting_storage", "scanning", "previewing").contains(
                str(rewind(), "phase"));
    }
    /**
     * Partial if either the boolean flag or the state string says so.
     */
    private boolean snapshotPartial() { return bool(snapshot(), "partial") || str(snapshot(), "state").equals("partial"); }
    /**
     * Pages of 50 steps, rounded up, minimum 1: 120 blocks give (120 + 49) / 50 = 3 pages.
     */
    private int rewindPages() { return Math.max(1, ((int) num(rewind(), "blocks") + 49) / 50); }
    /**
     * Returns a row only when the index is in range and both its event id and the session still
     * match the recorded selection.
     */
    private Map<String, Object> selected() {
        if (selectedIndex < 0 || selectedIndex >= rows.size()) return null;
        if (!str(rows.get(selectedIndex), "event_id").equals(selectedId)
                || !selectedSession.equals(session())) {
            return null;
        }
        return rows.get(selectedIndex);
    }
    /**
     * Scope summary for footers and dialogs, built from the snapshot's source and page count plus
     * the local page counter.
     */
    private String effectiveScope() {
        return snapshot().isEmpty() ? "No search results yet."
                : "Source: " + str(snapshot(), "source") + " | Page " + currentPage + " / "
                + num(snapshot(), "pages") + " | Hover over search status for exact filters";
    }
    /**
     * With two three-element corners, normalises them per axis and reports the inclusive volume.
     * First [10, 64, 5] and second [12, 60, 5] give lo [10, 60, 5], hi [12, 64, 5] and 3 × 5 × 1 =
     * 15 blocks. Otherwise it lists the raw corners.
     */
    private String selectionText(Map<String, Object> r) {
        List<?> first = list(r.get("first")), second = list(r.get("second"));
        String dim = fallback(str(r, "dimension"), "dimension not confirmed");
        if (first.size() == 3 && second.size() == 3) {
            long[] lo = new long[3], hi = new long[3];
            long volume = 1;
            // Each corner element is cast to Number; the volume is computed in long to allow large
            // areas.
            for (int i = 0; i < 3; i++) {
                lo[i] = Math.min(((Number) first.get(i)).longValue(), ((Number) second.get(i)).longValue());
                hi[i] = Math.max(((Number) first.get(i)).longValue(), ((Number) second.get(i)).longValue());
                volume *= hi[i] - lo[i] + 1;
            }
            return dim + " · " + Arrays.toString(lo) + " → " + Arrays.toString(hi) + " inclusive · " + volume + " blocks";
        }
        return dim + " · first " + (first.isEmpty() ? "unset" : first) + " · second "
                + (second.isEmpty() ? "unset" : second) + " · server accepted corners only";
    }
    /**
     * Draws a gold heading with an underline and returns y + 20 for the next content.
     */
    private int section(GuiGraphics c, String label, int x, int y, int w) {
        CompanionTheme.text(c, CompanionTheme.fit(label, w), x, y, CompanionTheme.GOLD);
        c.m_280509_(x, y + 12, x + w, y + 13, CompanionTheme.LINE);
        return y + 20;
    }
    /**
     * Label on one line, then the value wrapped up to 100 lines just below it, with 7 pixels of
     * spacing after.
     */
    private int detailLine(GuiGraphics c, String label, String value, int x, int y, int w, int color) {
        CompanionTheme.text(c, CompanionTheme.fit(label, w), x, y, CompanionTheme.MUTED);
        return wrapped(c, value, x, y + 12, w - 7, color, 100) + 7;
    }
    private int wrapped(GuiGraphics c, String text, int x, int y, int w, int color, int maxLines) {
        int count = 0;
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(text), Math.max(10, w))) {
            if (count++ >= maxLines) break;
            c.m_280649_(f_96547_, line, x, y, color, false);
            y += 11;
        }
        return y;
    }
    /**
     * Centres a title and message block vertically, at least 4 pixels down, and limits the message
     * to the lines the height allows.
     */
    private void empty(GuiGraphics c, int x, int y, int w, int h, String title, String message) {
        int top = y + Math.max(4, (h - 36) / 2);
        CompanionTheme.text(c, CompanionTheme.fit(title, w - 28), x + 14, top, CompanionTheme.TEXT);
        wrapped(c, message, x + 14, top + 16, w - 28, CompanionTheme.MUTED, Math.max(1, (h - 20) / 11));
    }
    /**
     * Drawn only when the content is taller than the view. With h 200 and full 800 the thumb is 50
     * pixels; an offset of 300 puts it at 150 × 300 / 600 = 75.
     */
    private void scrollbar(GuiGraphics c, int x, int y, int h, int offset, int full) {
        if (full <= h) return;
        c.m_280509_(x, y, x + 2, y + h, CompanionTheme.LINE);
        int thumb = Math.max(12, h * h / full);
        int pos = (int) ((h - thumb) * ((double) offset / Math.max(1, full - h)));
        c.m_280509_(x, y + pos, x + 2, y + pos + thumb, CompanionTheme.MUTED);
    }
    /**
     * Display-ready strings for one row, fitted to the width used when prepareRows ran.
     */
    private record RowDisplay(String identity, String time, String object, String location,
                              int color) {}
    /**
     * Unknown or missing outcomes, including "observed", use the muted colour.
     */
    private static int outcomeColor(String outcome) {
        return switch (outcome) {
            case "completed" -> CompanionTheme.TEAL;
            case "denied", "cancelled" -> CompanionTheme.ERROR;
            case "attempted" -> CompanionTheme.WARNING;
            default -> CompanionTheme.MUTED;
        };
    }
    /**
     * Checks run in order, so an action containing both "block" and "transfer" gets "#".
     */
    private static String actionGlyph(String action) {
        if (action.contains("block")) return "#";
        if (action.contains("inventory") || action.contains("transfer")) return "=";
        if (action.contains("trade")) return "+";
        return "?";
    }
    /**
     * Single spoken line for the selected row: UTC time, actor (or "unknown actor"), kind, action,
     * outcome, object, source server and an evidence-quality phrase.
     */
    private static String narration(Map<String, Object> e) {
        return utc(e) + ", " + fallback(str(e, "actor_name"), "unknown actor") + ", " + str(e, "actor_kind") + ", " + str(e, "action") + ", "
                + str(e, "outcome") + ", " + str(e, "object_id") + ", source " + str(e, "server_id") + ", " + quality(e);
    }
    /**
     * The first matching rule wins: unknown time, slot snapshot, attempted outcome, captured
     * before/after metadata, then a phrase chosen by outcome.
     */
    private static String quality(Map<String, Object> e) {
        Map<String, Object> m = map(e, "metadata");
        if (num(e, "timestamp") == 0) return "Legacy / unknown time";
        if (str(e, "action").equals("inventory.slot_snapshot")) return "Slot observation; no transfer proof";
        if (str(e, "outcome").equals("attempted")) return "Attempted; completion unproven";
        if (m.containsKey("before") && m.containsKey("after")) return "Captured before / after";
        return switch (str(e, "outcome")) {
            case "completed" -> "Integration completion recorded";
            case "observed" -> "Observed; inspect integration context";
            default -> "Recorded " + str(e, "outcome");
        };
    }
    /**
     * Joins the raw x, y and z values, so a missing one prints as "null".
     */
    private static String coordinates(Map<String, Object> e) {
        return e.get("x") + ", " + e.get("y") + ", " + e.get("z") + " · " + str(e, "dimension");
    }
    /**
     * A timestamp of 0 (or a missing one) reads as unknown; otherwise Instant.toString gives
     * ISO-8601 UTC.
     */
    private static String utc(Map<String, Object> e) {
        return num(e, "timestamp") == 0 ? "Unknown time" : Instant.ofEpochMilli(num(e, "timestamp")).toString();
    }
    /**
     * Type-tolerant lookups: a missing key or a value of the wrong type yields "", 0, 0.0, false
     * or an empty map or list instead of throwing.
     */
    private static String fallback(String s, String fallback) { return s.isEmpty() ? fallback : s; }
    private static String str(Map<String, ?> m, String k) { Object v = m.get(k); return v instanceof String s ? s : ""; }
    private static long num(Map<String, ?> m, String k) { Object v = m.get(k); return v instanceof Number n ? n.longValue() : 0L; }
    private static double decimal(Map<String, ?> m, String k) { Object v = m.get(k); return v instanceof Number n ? n.doubleValue() : 0.0; }
    private static boolean bool(Map<String, ?> m, String k) { return Boolean.TRUE.equals(m.get(k)); }
    /**
     * Unchecked casts: only the outer type is checked, not the key or element types.
     */
    private static Map<String, Object> map(Map<String, ?> m, String k) { Object v = m.get(k); return v instanceof Map ? (Map<String, Object>) v : Map.of(); }
    private static List<Map<String, Object>> maps(Object v) { return v instanceof List ? (List<Map<String, Object>>) v : List.of(); }
    private static List<?> list(Object v) { return v instanceof List<?> l ? l : List.of(); }
    /**
     * Turns server values into one line: maps as key=value joined by " · ", lists comma-joined,
     * null as "Not supplied".
     */
    private static String readable(Object value) {
        if (value == null) return "Not supplied";
        if (value instanceof Map<?, ?> m) {
            StringJoiner s = new StringJoiner(" · ");
            m.forEach((k, v) -> s.add(k + "=" + v));
            return s.toString();
        }
        if (value instanceof List<?> l) return String.join(", ", l.stream().map(String::valueOf).toList());
        return String.valueOf(value);
    }
    /**
     * Uses the row's value, or server_id when there is none. For the time group it reads the value
     * as epoch millis and labels the UTC hour; text that cannot be parsed as a number, including
     * "", falls back to the plain label.
     */
    private static String summaryRowLabel(Map<String, Object> header, Map<String, Object> row) {
        Object value = row.get("value");
        String label = value == null ? str(row, "server_id") : String.valueOf(value);
        if (!str(header, "group").equals("time")) return label;
        try {
            long timestamp = value instanceof Number n ? n.longValue() : Long.parseLong(label);
            if (timestamp == 0) return "Unknown time";
            return Instant.ofEpochMilli(timestamp) + " / UTC hour";
        } catch (RuntimeException e) {
            return label;
        }
    }

    /**
     * Binds a button to its capability name (null for none), extra enabling predicate and tooltip
     * hint, evaluated each tick.
     */
    private record Gate(CompanionTheme.Button button, String feature, BooleanSupplier extra, String hint) {}
}
