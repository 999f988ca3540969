/*
 * Edits an InvestigationFilters object through tabbed text fields and writes each edit straight
 * into that shared object, which the parent screen also holds. Changing the tab, the source or an
 * action preset rebuilds the widgets by calling m_169413_ then m_7856_, so field text is always
 * reloaded from the filters. Rewind mode offers only the first two tabs and no scope button,
 * matching the keys InvestigationFilters skips for rewind. The screen also compares the engine's
 * connection generation with the value it saw at construction and leaves when they differ.
 */
package dev.logbook.companion.client.screen;

import dev.logbook.companion.client.CompanionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class FilterScreen extends CompanionBaseScreen {
    private final Screen parent;
    private final InvestigationFilters filters;
    private final boolean rewind;
    private final long generation;
    /**
     * Index into KEYS and LABELS. It survives rebuilds because it lives on the screen, not in a
     * widget.
     */
    private int tab = 0;
    /**
     * Holds only the current tab's inputs and is refilled on each rebuild, so label and error
     * painting sees just the visible fields.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * KEYS and LABELS are parallel: entry [t][i] of one must describe entry [t][i] of the other,
     * and each row's length sets how many fields that tab shows.
     */
    private static final String[][] KEYS = {
        {"since", "after", "before", "player"},
        {"action", "outcome", "mod", "object"},
        {"servers", "cluster", "world", "dimension", "box", "limit"}
    };
    private static final String[][] LABELS = {
        {
            "Relative time (30m / 2h / 7d)",
            "Start UTC (inclusive)",
            "End UTC (exclusive)",
            "Player UUID or exact name"
        },
        {
            "Action IDs (comma separated)",
            "Outcome",
            "Object namespace",
            "Exact object ID"
        },
        {
            "Server IDs (comma separated)",
            "Cluster (central only)",
            "World ID",
            "Dimension ID",
            "Area: minX,minY,minZ,maxX,maxY,maxZ",
            "Rows per page (1\u201350)"
        }
    };

    FilterScreen(Screen parent, InvestigationFilters filters, boolean rewind) {
        super(Component.m_237113_(rewind ? "Historical scope" : "Investigation filters"));
        this.parent = parent;
        this.filters = filters;
        this.rewind = rewind;
        generation = CompanionClient.engine().connectionGeneration();
    }

    @Override
    protected void m_7856_() {
        // m_7856_ is re-run after every tab, source or preset change; without this clear, stale
        // Field records for removed inputs would pile up.
        fields.clear();
        int left = 16, w = f_96543_ - 32;
        if (!rewind)
            m_142416_(new CompanionTheme.Button(f_96543_ - 128, 12, 112, 20,
                "Scope: " + (filters.get("source").isBlank() ? "local" : filters.get("source")),
                false,
                () -> {
                    // Cycles local → central → combined → local; a blank or unknown source also
                    // moves to central.
                    filters.set(
                        "source",
                        switch (filters.get("source")) {
                            case "central" -> "combined";
                            case "combined" -> "local";
                            default -> "central";
                        });
                    m_169413_();
                    m_7856_();
                }));
        String[] names = {"Time & actor", "Action & object", "Server & area"};
        // Rewind mode gets two tabs, so tab 2 (server and area keys) can never be selected there.
        int n = rewind ? 2 : 3;
        for (int i = 0; i < n; i++) {
            int index = i;
            m_142416_(new CompanionTheme.Button(left + i * (w / n), 46, w / n - 6, 20, names[i],
                tab == i, () -> {
                    tab = index;
                    m_169413_();
                    m_7856_();
                }));
        }

        int col = (w - 12) / 2;
        for (int i = 0; i < KEYS[tab].length; i++) {
            String key = KEYS[tab][i];
            // Two columns, with rows 40 px apart from y 82; on the third tab the sixth field lands
            // in the right column at y 162.
            int x = left + (i % 2) * (col + 12), y = 82 + (i / 2) * 40;
            EditBox input = m_142416_(new EditBox(f_96547_, x, y, col, 20, Component.m_237113_(LABELS[tab][i])));
            input.m_94199_(512);
            input.m_94144_(filters.get(key));
            // Each edit goes through filters.set, so blank text removes the key and other text is
            // trimmed.
            input.m_94151_(v -> filters.set(key, v));
            fields.add(new Field(key, LABELS[tab][i], input, x, y));
        }

        m_142416_(new CompanionTheme.Button(left, f_96544_ - 34, 98, 20, "Clear this tab", false,
            () -> {
                // Empties only the current tab's inputs; values from other tabs stay in the
                // filters.
                for (Field f : fields) f.input.m_94144_("");
            }));
        m_142416_(new CompanionTheme.Button(f_96543_ - 132, f_96544_ - 34, 116, 20, "Use filters", true,
            this::m_7379_));
        // Presets sit at y 156, below the second row's error line at y 145. "All actions" passes
        // an empty string, which set turns into removing the action filter.
        if (tab == 1 && !rewind) {
            String[] labels = {"Blocks", "Items", "Positions", "All actions"};
            String[] actions = {
                "block.break,block.place",
                "item.drop,item.pickup,inventory.slot_snapshot",
                "player.state",
                ""
            };
            int bw = (w - 18) / 4;
            for (int i = 0; i < labels.length; i++) {
                String preset = actions[i];
                m_142416_(new CompanionTheme.Button(left + i * (bw + 6), 156, bw, 20, labels[i], false,
                    () -> {
                        filters.set("action", preset);
                        m_169413_();
                        m_7856_();
                    }));
            }
        }
        if (!fields.isEmpty()) m_264313_(fields.get(0).input);
    }

    @Override
    protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
        c.m_280509_(0, 0, f_96543_, f_96544_, CompanionTheme.BASE);
        CompanionTheme.text(c, "LOGBOOK  /  SCOPE", 16, 14, CompanionTheme.GOLD);
        CompanionTheme.text(c, f_96539_.getString(), 16, 29, CompanionTheme.TEXT);
        // Errors are recomputed from the current values on every paint, so messages appear and
        // vanish as the user types.
        Map<String, String> errors = filters.errors(rewind);
        for (Field f : fields) {
            CompanionTheme.text(c, CompanionTheme.fit(f.label, f.input.m_5711_()), f.x, f.y - 12, CompanionTheme.MUTED);
            if (errors.containsKey(f.key))
                CompanionTheme.text(c, CompanionTheme.fit(errors.get(f.key), f.input.m_5711_()), f.x, f.y + 23,
                    CompanionTheme.ERROR);
        }
        // On the third tab the last field's error line reaches y 185, so the hints at f_96544_ −
        // 64 are dropped when f_96544_ is under 270 to keep them from overlapping it.
        if (f_96544_ >= 270 || tab != 2) {
            int y = f_96544_ - 64;
            CompanionTheme.text(c, CompanionTheme.fit(filters.relativeMeaning(), f_96543_ - 32), 16, y, CompanionTheme.MUTED);
            CompanionTheme.text(c, CompanionTheme.fit(rewind
                ? "Selection supplies area and dimension. Actor filtering may overwrite later work by others."
                : "Editing scope takes effect on the next search. Received results keep their original effective scope.",
                f_96543_ - 32), 16, y + 13, rewind ? CompanionTheme.WARNING : CompanionTheme.MUTED);
        }
        renderChildren(c, mx, my, delta);
    }

    @Override
    public void m_7379_() {
        // The "Use filters" button also calls this. Edits already live in the shared filters, so
        // nothing is copied back.
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_86600_() {
        // A changed connection generation opens a fresh CompanionScreen instead of returning to
        // parent.
        if (CompanionClient.engine().connectionGeneration() != generation)
            f_96541_.m_91152_(new CompanionScreen());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private record Field(String key, String label, EditBox input, int x, int y) {}
}
