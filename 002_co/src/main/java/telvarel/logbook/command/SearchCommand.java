/*
 * Connects InvestigationCommands to the Command type: register hands it the dispatcher, and
 * InvestigationCommands.register does the actual command registration.
 */
package telvarel.logbook.command;

import co.renlarel.logbook.server.InvestigationCommands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

public class SearchCommand extends Command {

	@Override
	public void register(CommandDispatcher<class_2168> dispatcher, class_7157 access, class_2170.class_5364 environment) {
		InvestigationCommands.register(dispatcher);
	}

}
