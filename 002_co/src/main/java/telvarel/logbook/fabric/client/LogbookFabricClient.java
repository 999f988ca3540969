/*
 * Fabric client entry point; onInitializeClient runs no code.
 */
package telvarel.logbook.fabric.client;

import net.fabricmc.api.ClientModInitializer;

public final class LogbookFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {

    }

}
