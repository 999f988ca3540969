package telvarel.logbook.fabric;

import telvarel.logbook.Logbook;

import net.fabricmc.api.ModInitializer;

/**
 * Fabric entry point that starts Logbook with the "fabric" platform name.
 */
public final class LogbookFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Logbook.init("fabric");
    }

}
