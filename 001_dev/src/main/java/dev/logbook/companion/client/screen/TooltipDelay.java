/*
 * Passes a millisecond delay to the widget, clamping negative values to zero.
 */
package dev.logbook.companion.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;

final class TooltipDelay {
    static void apply(AbstractWidget widget, int milliseconds) {
        widget.m_257427_(Math.max(0, milliseconds));
    }
}
