/*
 * Shows a scrollable block of wrapped text, optionally with one validated text field, and returns
 * to the parent screen when dismissed. m_7856_ wraps the body into rows and adds the field and two
 * buttons; renderCompanion draws the visible rows from that list using the shared scroll offset,
 * which the wheel and key handlers change. The connection generation taken in the constructor is
 * compared on every m_86600_ call and on accept. Once it differs, the dialog is replaced by a new
 * CompanionScreen and the action is not run.
 */
package dev.logbook.companion.client.screen;

import dev.logbook.companion.client.CompanionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class CompanionDialog extends CompanionBaseScreen {
    private final Screen parent;
    private final String body;
    private final String label;
    private final String initial;
    private final String accept;
    /**
     * Maps the field text to an error message; null or a blank string means the value is
     * acceptable. It runs on every edit and again on accept.
     */
    private final Function<String, String> validate;
    private final Consumer<String> action;
    /**
     * The engine's connection generation when the dialog was created, compared later to detect
     * that the connection changed under the dialog.
     */
    private final long generation;
    private EditBox field;
    private String error = "";
    /**
     * Pixel offset into the body rows, with 12 px per row; the handlers keep it at zero or above.
     */
    private int scroll;
    /**
     * Y coordinate where the body panel ends: 54 px above the bottom without a field and 96 with
     * one, leaving room for the label, field and error line.
     */
    private int bodyBottom;
    private final List<FormattedCharSequence> lines = new ArrayList<>();

    CompanionDialog(Screen parent, String title, String body, String label, String initial, String accept,
                    Function<String, String> validate, Consumer<String> action) {
        super(Component.m_237113_(title));
        this.parent = parent;
        this.body = body;
        this.label = label;
        this.initial = initial;
        this.accept = accept;
        this.validate = validate;
        this.action = action;
        this.generation = CompanionClient.engine().connectionGeneration();
    }

    /**
     * Read-only variant with no field (null label), a validator that accepts everything and an
     * action that does nothing, so accept just returns to the parent.
     */
    static CompanionDialog info(Screen parent, String title, String body) {
        return new CompanionDialog(parent, title, body, null, "", "Done", value -> "", value -> {
        });
    }

    @Override
    protected void m_7856_() {
        // Centres a panel at most 560 px wide with a 16 px margin: a width of 800 gives left 120
        // and w 560, and a width of 400 gives left 16 and w 368.
        int left = Math.max(16, (this.f_96543_ - 560) / 2);
        int w = Math.min(560, this.f_96543_ - 32);
        this.bodyBottom = this.f_96544_ - (this.label == null ? 54 : 96);
        // The rows are rebuilt from scratch each time layout runs, so a resize rewraps the body to
        // the new width instead of appending to the old rows.
        this.lines.clear();
        // The -1 limit keeps trailing empty segments, so every blank line, including those at the
        // end, stays a row.
        for (String line : this.body.split("\n", -1)) {
            if (line.isEmpty()) this.lines.add(Component.m_237119_().m_7532_());
            else this.lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(line), w - 32));
            // Once the list passes 12000 rows, wrapping stops and a single notice row is appended
            // so the cut is visible.
            if (this.lines.size() > 12000) {
                this.lines.add(Component.m_237113_("Display limit reached. Local bookmark references remain in bookmarks.json.")
                        .m_7532_());
                break;
            }
        }
        if (this.label != null) {
            this.field = this.m_142416_(new EditBox(this.f_96547_, left + 16, this.f_96544_ - 77, w - 32, 20,
                    Component.m_237113_(this.label)));
            this.field.m_94199_(512);
            this.field.m_94144_(this.initial);
            // Revalidates on every edit so the error line follows the field as the user types.
            this.field.m_94151_(value -> this.error = this.validate.apply(value));
            this.m_264313_(this.field);
        }
        // Back goes through m_7379_, the same path that returns to the parent.
        this.m_142416_(new CompanionTheme.Button(left + 16, this.f_96544_ - 34, 80, 20, "Back", false,
                this::m_7379_));
        this.m_142416_(new CompanionTheme.Button(left + w - 148, this.f_96544_ - 34, 132, 20, accept, true, () -> {
            String value = this.field == null ? "" : this.field.m_94155_();
            // Validation runs again here because the field may never have been edited, which would
            // leave error at its initial empty value.
            this.error = this.validate.apply(value);
            if (CompanionClient.engine().connectionGeneration() != this.generation) {
                this.f_96541_.m_91152_(new CompanionScreen());
                return;
            }
            if (this.error == null || this.error.isBlank()) {
                // The parent is shown before the action runs, so any screen the action opens
                // replaces the parent instead of being replaced by it.
                this.f_96541_.m_91152_(this.parent);
                this.action.accept(value);
            }
        }));
    }

    @Override
    public void m_86600_() {
        if (CompanionClient.engine().connectionGeneration() != this.generation) this.f_96541_.m_91152_(new CompanionScreen());
    }

    @Override
    protected void renderCompanion(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, CompanionTheme.BASE);
        int left = Math.max(16, (this.f_96543_ - 560) / 2);
        int w = Math.min(560, this.f_96543_ - 32);
        CompanionTheme.text(graphics, "LOGBOOK  /  REVIEW", left, 16, CompanionTheme.GOLD);
        CompanionTheme.text(graphics, this.f_96539_.getString(), left, 34, CompanionTheme.TEXT);
        CompanionTheme.box(graphics, left, 54, w, Math.max(1, this.bodyBottom - 54), CompanionTheme.PANEL);
        graphics.m_280588_(left + 10, 60, left + w - 10, this.bodyBottom - 6);
        // Largest useful offset is the height of all rows minus the visible height: 100 rows with
        // bodyBottom 204 give 1200 - 134 = 1066.
        int max = Math.max(0, this.lines.size() * 12 - (this.bodyBottom - 70));
        // Scroll input only clamps to the rows' full height, so the clamp to the visible content
        // happens here, each frame.
        this.scroll = Math.min(this.scroll, max);
        // Only rows that can reach the panel are drawn, starting at scroll/12: with bodyBottom 204
        // that is (204-54)/12 = 12 rows plus 2 spare.
        int first = this.scroll / 12;
        int last = Math.min(this.lines.size(), first + ((this.bodyBottom - 54) / 12) + 2);
        for (int i = first; i < last; i++) {
            // Row i sits at 64 + 12i minus scroll; the rectangle set above bounds rows that are
            // only partly visible.
            graphics.m_280649_(this.f_96547_, this.lines.get(i), left + 16, 64 + i * 12 - this.scroll,
                    CompanionTheme.MUTED, false);
        }
        graphics.m_280618_();
        if (this.label != null) {
            CompanionTheme.text(graphics, this.label, left + 16, this.f_96544_ - 90, CompanionTheme.MUTED);
        }
        if (!this.error.isBlank()) {
            CompanionTheme.text(graphics, CompanionTheme.fit(this.error, w - 32), left + 16, this.f_96544_ - 51,
                    CompanionTheme.ERROR);
        }
        this.renderChildren(graphics, mouseX, mouseY, partialTick);
    }

    public boolean m_6050_(double x, double y, double amount) {
        // One wheel notch (amount 1.0) moves 24 px. The rows' full height is a coarse bound; the
        // render pass clamps to the real content height.
        this.scroll = Math.max(0, Math.min(this.lines.size() * 12, this.scroll - (int) (amount * 24)));
        return true;
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only the vertical amount is passed on, so both entry points scroll the same way.
        return this.m_6050_(x, y, vertical);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // These keys step the offset 80 px down or up, using the same coarse lower bound as the
        // wheel.
        if (key == 267) {
            this.scroll = Math.min(this.lines.size() * 12, this.scroll + 80);
            return true;
        }
        if (key == 266) {
            this.scroll = Math.max(0, this.scroll - 80);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
