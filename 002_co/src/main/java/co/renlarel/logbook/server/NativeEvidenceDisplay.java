/*
 * Each method reads one Evidence field and returns a fragment: an action phrase, an object name, a
 * quantity suffix or an outcome tag, with suffixes carrying their own leading space so they can be
 * appended directly.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;

/** Turns stored evidence fields into short display text. */
public final class NativeEvidenceDisplay {
	private NativeEvidenceDisplay() {}

	/**
	 * Known action codes map to fixed phrases; any other code turns dots and underscores into
	 * spaces, so foo.bar_baz becomes foo bar baz.
	 */
	public static String action(final Evidence event) {
		return switch (event.action()) {
			case "player.state" -> "position";
			case "block.change" -> "changed nearby block";
			case "block.break" -> "broke";
			case "fluid.change" -> "fluid changed";
			case "fire.change" -> "fire changed";
			case "explosion.block" -> "explosion destroyed";
			case "block.place" -> "placed";
			case "item.drop" -> "item drop";
			case "item.pickup" -> "item pickup";
			case "inventory.slot_snapshot" -> "inventory slot";
			case "inventory.transfer" -> "item transfer";
			case "menu.open" -> "menu access";
			case "merchant.trade" -> "trade";
			case "logbook.access" -> "staff access";
			case "logbook.gap" -> "capture gap";
			case "rewind.apply" -> "rewind request";
			case "rewind.block" -> "block restore";
			case "create.block_change" -> "Create block change";
			case "carryon.block_pickup" -> "carry block";
			case "carryon.entity_pickup" -> "carry entity";
			case "carryon.block_place" -> "place carried block";
			case "ae2.deposit" -> "AE2 deposit";
			case "ae2.withdraw" -> "AE2 withdrawal";
			case "refinedstorage.deposit" -> "RS deposit";
			case "refinedstorage.withdraw" -> "RS withdrawal";
			case "waystones.activate" -> "waystone activation";
			case "waystones.teleport" -> "waystone travel";
			case "cobblemon.capture" -> "Pokemon capture";
			case "cobblemon.release" -> "Pokemon release";
			case "cobblemon.trade_participation" -> "Pokemon trade";
			case "openpac.claim_change" -> "claim change";
			case "openpac.scope_change" -> "claim scope change";

			default ->
				event.action().replace('.', ' ').replace('_', ' ');
		};
	}

	public static String object(final Evidence event) {
		String value = event.object_id();
		if (value.isBlank()) return "";
		// A zero-quantity air snapshot reads as an empty slot, except in legacy records, which
		// take the normal path and show as air.
		if (
			event.action().equals("inventory.slot_snapshot")
			&& event.quantity() == 0
			&& !legacy(event)
			&& value.equals("minecraft:air")
		) return "empty slot";

		// Strips a bracketed property suffix, then only the minecraft: or logbook: namespace;
		// minecraft:oak_stairs[facing=north] becomes oak stairs, while mod:some_block becomes
		// mod:some block.
		final int properties = value.indexOf('[');
		if (properties >= 0) value = value.substring(0, properties);
		if (value.startsWith("minecraft:") || value.startsWith("logbook:")) {
			value = value.substring(value.indexOf(':') + 1);
		}
		return value.replace('_', ' ');
	}

	public static String quantity(final Evidence event) {
		final String action = event.action();
		// Only item-moving actions show a count, and only when it is positive; item.drop with
		// quantity 3 gives " ×3".
		final boolean items = action.startsWith("item.")
			|| action.startsWith("inventory.")
			|| action.startsWith("ae2.")
			|| action.startsWith("refinedstorage.")
			|| action.equals("merchant.trade");

		return items && event.quantity() > 0
			? " \u00d7" + event.quantity()
			: "";
	}

	public static String outcome(final Evidence event) {
		// attempted gets a shortened tag, failed, denied and cancelled echo the outcome in
		// brackets, and any other outcome, such as completed or observed, shows nothing.
		return switch (event.outcome()) {
			case "attempted" -> " [attempt]";
			case "failed", "denied", "cancelled" -> " [" + event.outcome() + "]";
			default -> "";
		};
	}

	/**
	 * A record counts as legacy only by its integration id.
	 */
	public static boolean legacy(final Evidence event) {
		return event.integration().equals("logbook:legacy");
	}
}
