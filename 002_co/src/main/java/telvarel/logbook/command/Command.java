/*
 * Base type for command classes: each subclass adds its commands to the dispatcher passed to
 * register.
 */
package telvarel.logbook.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

public abstract class Command {

	public abstract void register(CommandDispatcher<class_2168> dispatcher,
			class_7157 access,
			class_2170.class_5364 environment);

}
