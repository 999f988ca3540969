/*
 * Base for companion screens. Widgets added through m_142416_ get a tooltip delay of 650 from
 * TooltipDelay, and m_88315_ hands all drawing to the subclass's renderCompanion, which calls
 * renderChildren when it wants the widgets drawn.
 */
package dev.logbook.companion.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class CompanionBaseScreen extends Screen {
    protected CompanionBaseScreen(Component title) {
        super(title);
    }

    @Override
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        if (widget instanceof AbstractWidget abstractWidget) {
            TooltipDelay.apply(abstractWidget, 650);
        }
        return super.m_142416_(widget);
    }

    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public final void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Final so subclasses cannot skip the m_286007_ wrapper; they draw in renderCompanion
        // instead.
        context.m_286007_(() -> renderCompanion(context, mouseX, mouseY, delta));
    }

    protected abstract void renderCompanion(GuiGraphics context, int mouseX, int mouseY, float delta);

    /**
     * Calls Screen's own render for the widgets; AreaSelectionScreen calls it last, so they appear
     * over its panel.
     */
    protected final void renderChildren(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.m_88315_(context, mouseX, mouseY, delta);
    }
}
