/*
 * Stand-in for FTB Chunks' ClaimedChunkEvent: not the product. The events fired after a chunk is claimed, unclaimed,
 * force-loaded or unloaded, with the command source that did it.
 */
package dev.ftb.mods.ftbchunks.api.event;

import dev.architectury.event.Event;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import net.minecraft.class_2168;

public interface ClaimedChunkEvent {
	Event<After> AFTER_CLAIM = after();
	Event<After> AFTER_UNCLAIM = after();
	Event<After> AFTER_LOAD = after();
	Event<After> AFTER_UNLOAD = after();

	private static Event<After> after() {
		return new Event<>(listeners -> (source, chunk) -> listeners.forEach(listener -> listener.after(source, chunk)));
	}

	interface After {
		void after(class_2168 source, ClaimedChunk chunk);
	}
}
