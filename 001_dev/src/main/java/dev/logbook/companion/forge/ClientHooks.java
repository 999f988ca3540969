package dev.logbook.companion.forge;

import dev.logbook.companion.client.CompanionClient;
import dev.logbook.companion.client.HistoricalOverlay;

import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

final class ClientHooks {
    static void initialize() {
        CompanionClient.initialize();
        // Registers on the mod event bus because overlay registration is fired there, not on the
        // game event bus; adding it after startup events fire would miss it.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientHooks::overlays);
    }

    private static void overlays(RegisterGuiOverlaysEvent event) {
        // Drawn above every other overlay.
        event.registerAboveAll("evidence_status", (gui, context, delta, width, height) ->
                HistoricalOverlay.hud(context));
    }
}
