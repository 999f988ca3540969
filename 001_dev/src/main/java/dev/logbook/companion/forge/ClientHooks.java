/*
 * Wires the companion client into Forge on the client: it initializes the client, then draws the
 * HUD part through an overlay registered on the mod bus and world markers through a level-render
 * listener on the game bus.
 */
package dev.logbook.companion.forge;

import dev.logbook.companion.client.CompanionClient;
import dev.logbook.companion.client.HistoricalOverlay;

import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

final class ClientHooks {
    static void initialize() {
        CompanionClient.initialize();
        // Overlay registration is a mod-bus event, so this listener must go on the mod bus rather
        // than the game bus.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientHooks::overlays);
        MinecraftForge.EVENT_BUS.addListener(ClientHooks::world);
    }

    private static void overlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays, so it sits on top of the vanilla HUD.
        event.registerAboveAll("evidence_status", (gui, context, delta, width, height) ->
                HistoricalOverlay.hud(context));
    }

    private static void world(RenderLevelStageEvent event) {
        // Fired on the game event bus once per stage of each frame's world drawing; markers and
        // ghosts are drawn after translucent blocks.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            HistoricalOverlay.render(event.getPoseStack(), event.getCamera(), event.getFrustum());
        }
    }
}
