/*
 * Picks a display name for an evidence actor from progressively weaker sources and pairs it with a
 * provenance sentence saying where the name came from. display checks the captured name, the
 * online player list, then the server's profile cache; cachedNames builds a reusable lookup that
 * snapshots online names once and falls back to the cache on each call. Both rely on uuid
 * accepting only canonical UUID text.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_3312;
import net.minecraft.server.MinecraftServer;

public final class IdentityResolver {
	private IdentityResolver() {
	}

	public record Name(String label, String provenance) {
	}

	public static Name display(final MinecraftServer server, final Evidence event) {
		if (!event.actor_name().isBlank()) {
			return new Name(event.actor_name(), "Name captured with this event.");
		}

		// After the captured name, the order is online player, then profile cache, then an
		// unknown-player label for an id that is still a valid UUID.
		final var uuid = uuid(event.actor_id());

		if (uuid != null) {
			final var player = server.method_3760().method_14602(uuid);

			if (player != null) {
				final String name = player.method_7334().getName();

				if (name != null && !name.isBlank()) {
					return new Name(
						name,
						"Current online profile; this name was not captured with the event."
					);
				}
			}

			final String name = cached(server.method_3793(), uuid);

			if (!name.isEmpty()) {
				return new Name(
					name,
					"Last-known local profile cache; this name was not captured with the event "
						+ "and may have changed."
				);
			}

			return new Name(
				"Unknown player",
				"No username is available online or in this server's local profile cache. "
					+ "The stored UUID is retained."
			);
		}

		// Ids that are not UUIDs fall back to the actor kind, with underscores shown as spaces,
		// e.g. some_kind becomes some kind.
		return new Name(
			event.actor_kind().equals("unknown")
				? "Unknown actor"
				: event.actor_kind().replace('_', ' '),
			"No player username was captured or resolved locally. "
				+ "The stored actor identity is retained."
		);
	}

	public static Function<String, String> cachedNames(
		final MinecraftServer server
	) {
		final var cache = server.method_3793();

		final Map<UUID, String> online = new HashMap<>();

		var visited = 0;

		for (final var player : server.method_3760().method_14571()) {
			// Only the first 1024 players in list order are snapshotted.
			if (visited++ >= 1024) {
				break;
			}

			final String name = player.method_7334().getName();

			if (name != null && !name.isBlank()) {
				online.put(player.method_5667(), name);
			}
		}

		return cachedNames(cache, online);
	}

	static Function<String, String> cachedNames(
		final class_3312 cache,
		final Map<UUID, String> online
	) {
		// The copy fixes online names at creation time; players who join later resolve only
		// through the cache.
		final Map<UUID, String> snapshot = Map.copyOf(online);

		return value -> {
			final var id = uuid(value);

			if (id == null) {
				return "";
			}

			final String name = snapshot.get(id);

			return name != null ? name : cached(cache, id);
		};
	}

	private static String cached(
		final class_3312 cache,
		final UUID uuid
	) {
		if (cache == null) {
			return "";
		}

		try {
			// Cache errors and missing names both give an empty string, which callers read as not
			// found.
			return cache.method_14512(uuid)
				.map(profile -> profile.getName() == null ? "" : profile.getName())
				.orElse("");

		} catch (final RuntimeException ignored) {
			return "";
		}
	}

	private static UUID uuid(final String value) {
		// The length check plus round-trip comparison accept only canonical 8-4-4-4-12 text;
		// UUID.fromString also accepts shortened groups, which print differently and so are
		// rejected here.
		if (value == null || value.length() != 36) {
			return null;
		}

		try {
			final var parsed = UUID.fromString(value);

			return parsed.toString().equalsIgnoreCase(value)
				? parsed
				: null;

		} catch (final IllegalArgumentException ignored) {
			return null;
		}
	}
}
