// Stand-in for Forge's HUD overlay registration event (Forge 47, Minecraft 1.20.1): not part of the product.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
	private final String modId;
	private final Map<String, IGuiOverlay> overlays;

	/** Registration for one mod into the HUD's ordered overlays. */
	public RegisterGuiOverlaysEvent(String modId, Map<String, IGuiOverlay> overlays) {
		this.modId = modId;
		this.overlays = overlays;
	}

	/** Adds the overlay on top of every one registered so far. */
	public void registerAboveAll(String id, IGuiOverlay overlay) {
		String key = modId + ":" + id;
		if (overlays.containsKey(key)) throw new IllegalStateException("Overlay already registered: " + key);
		overlays.put(key, overlay);
	}
}
