/*
 * Holds the shared colour palette and small drawing helpers used by the companion screens, plus a
 * flat button that paints itself with them. box and border draw with axis-aligned fills that leave
 * out the four corner pixels, which softens the corners. fit shortens text to a pixel width and
 * adds an ellipsis. The button caches its fitted label and recomputes it only when its message
 * object or width changes.
 */
package dev.logbook.companion.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class CompanionTheme {
    /**
     * Colours are ARGB with full alpha in the top byte.
     */
    static final int BASE = 0xFF0D141C;
    static final int PANEL = 0xFF141F2A;
    static final int RAISED = 0xFF1C2B37;
    static final int LINE = 0xFF30434D;
    static final int TEXT = 0xFFE7EEEB;
    static final int MUTED = 0xFFA0B3B9;
    static final int GOLD = 0xFFE4C787;
    static final int TEAL = 0xFF80D9C8;
    static final int WARNING = 0xFFF1BE75;
    static final int ERROR = 0xFFF49D9D;

    private CompanionTheme() {
    }

    static void box(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // Panels thinner than 2 px in either direction are skipped, since the inset fills would be
        // empty or inverted.
        if (w < 2 || h < 2) {
            return;
        }
        // Two overlapping fills cover everything except the corner pixels, one inset horizontally
        // and one vertically. For w=80, h=20 the first spans x+1..x+79 at full height and the
        // second spans x..x+80 from y+1 to y+19.
        graphics.m_280509_(x + 1, y, x + w - 1, y + h, color);
        graphics.m_280509_(x, y + 1, x + w, y + h - 1, color);
    }

    static void border(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // Four one-pixel edges that stop one pixel short of each corner, matching the corners box
        // leaves empty.
        graphics.m_280509_(x + 1, y, x + w - 1, y + 1, color);
        graphics.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, color);
        graphics.m_280509_(x, y + 1, x + 1, y + h - 1, color);
        graphics.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    static void text(GuiGraphics graphics, String value, int x, int y, int color) {
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, value, x, y, color, false);
    }

    static String fit(String value, int width) {
        Font font = Minecraft.m_91087_().f_91062_;
        if (font.m_92895_(value) <= width) return value;
        // Trims to the width left after the ellipsis's own width, clamped at zero, so a width too
        // narrow for any text yields just "...".
        return font.m_92834_(value, Math.max(0, width - font.m_92895_("..."))) + "...";
    }

    /**
     * Flat themed button drawn with its own box, border and label instead of the
     * vanilla button texture.
     */
    static final class Button extends net.minecraft.client.gui.components.Button {
        private final boolean accent;
        private Component preparedMessage;
        /**
         * -1 never equals a real width, so the first paint always prepares the label.
         */
        private int preparedWidth = -1;
        private int labelWidth;
        private String preparedLabel = "";

        Button(int x, int y, int w, int h, String label, boolean accent, Runnable action) {
            // The Runnable is wrapped so the caller's action never receives the button itself.
            super(x, y, w, h, Component.m_237113_(label), button -> action.run(), f_252438_);
            this.accent = accent;
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Both render entry points go to paint, so the button looks the same whichever one the
            // screen calls.
            paint(graphics);
        }

        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            paint(graphics);
        }

        private void paint(GuiGraphics graphics) {
            int bg = this.accent ? 0xFF29473F : RAISED;
            // When f_93623_ is false, the panel colour is used and the label is dimmed below;
            // otherwise hover or focus lightens the fill.
            if (!this.f_93623_) bg = PANEL;
            else if (this.m_274382_() || this.m_93696_()) bg = this.accent ? 0xFF385E50 : 0xFF2B3E49;
            box(graphics, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), bg);
            border(graphics, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(),
                    this.m_93696_() ? GOLD : this.accent ? 0xFF658D72 : LINE);
            Font font = Minecraft.m_91087_().f_91062_;
            // The message is compared by reference, so a new Component with the same text still
            // triggers a re-fit.
            if (this.preparedMessage != this.m_6035_() || this.preparedWidth != this.m_5711_()) {
                this.preparedMessage = this.m_6035_();
                this.preparedWidth = this.m_5711_();
                this.preparedLabel = fit(this.preparedMessage.getString(), this.m_5711_() - 10);
                this.labelWidth = font.m_92895_(this.preparedLabel);
            }
            // Centres the label horizontally on its measured width and vertically on an 8 px glyph
            // height, so a 20 px button draws the text 6 px down.
            text(graphics, this.preparedLabel, this.m_252754_() + (this.m_5711_() - this.labelWidth) / 2,
                    this.m_252907_() + (this.m_93694_() - 8) / 2, this.f_93623_
                            ? this.accent ? GOLD : TEXT : 0xFF697F86);
        }
    }
}
