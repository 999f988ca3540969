/*
 * Stand-in for Balm's Balm: not the product. Where mods reach Balm's event bus.
 */
package net.blay09.mods.balm.api;

import net.blay09.mods.balm.api.event.BalmEvents;

public final class Balm {
	private static final BalmEvents EVENTS = new BalmEvents();

	public static BalmEvents getEvents() {
		return EVENTS;
	}
}
