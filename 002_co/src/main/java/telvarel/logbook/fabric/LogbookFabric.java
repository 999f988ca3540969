package telvarel.logbook.fabric;

import telvarel.logbook.Logbook;
import telvarel.logbook.command.SearchCommand;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

/**
 * Fabric entry point that starts Logbook with the "fabric" platform name and registers its commands.
 */
public final class LogbookFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Logbook.init("fabric");
        CommandRegistrationCallback.EVENT.register(new SearchCommand()::register);
    }

}
