// Stand-in for the game's player (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
	protected Player() {
		super(1.62F);
	}

	/** displayClientMessage: to the action bar when actionBar is set, else to chat. */
	public abstract void m_5661_(Component message, boolean actionBar);
}
