/*
 * Listens to FTB Teams notifications through reflection, so the integration works only when those
 * classes are on the class path, and stores each one as team-wide evidence with no actor or
 * position. install resolves the event classes and accessors, registers one listener per named
 * event field, and hands the matching unregister actions to cleanup only after every registration
 * succeeded. Each listener has an enabled flag, shared with its cleanup action, that it switches
 * off after its first failure. The install result is written to OptionalIntegrations.coverage
 * under ftbteams.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class FTBTeamsEvidence {
	public static void install(final MinecraftServer server, final List<Runnable> cleanup) {
		final List<Runnable> installed = new ArrayList<>();

		try {
			// Classes load without being initialized; any missing class throws
			// ClassNotFoundException before a listener exists, which marks the integration
			// unavailable.
			final ClassLoader loader = FTBTeamsEvidence.class.getClassLoader();
			final String prefix = "dev.ftb.mods.ftbteams.api.event.";
			final Class<?> event = Class.forName(prefix + "TeamEvent", false, loader);
			final Class<?> team = Class.forName("dev.ftb.mods.ftbteams.api.Team", false, loader);
			final Class<?> bus = Class.forName("dev.architectury.event.Event", false, loader);
			final Method getTeam = event.getMethod("getTeam");
			final Method teamId = team.getMethod("getTeamId");
			final Method owner = team.getMethod("getOwner");
			final Method register = bus.getMethod("register", Object.class);
			final Method unregister = bus.getMethod("unregister", Object.class);
			final Class<?> transfer = Class.forName(prefix + "PlayerTransferredTeamOwnershipEvent", false, loader);
			final Class<?> changed = Class.forName(prefix + "PlayerChangedTeamEvent", false, loader);
			final Class<?> ally = Class.forName(prefix + "TeamAllyEvent", false, loader);
			final Method getFrom = transfer.getMethod("getFrom");
			final Method getTo = transfer.getMethod("getToProfile");
			final Method getMember = changed.getMethod("getPlayerId");
			final Method previous = changed.getMethod("getPreviousTeam");
			final Method getAllies = ally.getMethod("getPlayers");

			// Each name is a static field of TeamEvent holding a bus with register and unregister;
			// the listener closes over name to build actions such as
			// ftbteams.ownership_transferred.
			for (final String name : List.of(
				"OWNERSHIP_TRANSFERRED",
				"PROPERTIES_CHANGED",
				"PLAYER_CHANGED",
				"ADD_ALLY",
				"REMOVE_ALLY",
				"DELETED"
			)) {
				final Object target = event.getField(name).get(null);
				// A one-element array lets the listener and its cleanup action share a mutable
				// flag.
				final boolean[] enabled = {true};

				final Consumer<Object> listener = value -> {
					if (!enabled[0]) return;

					// Callbacks arriving while method_18854 is false are counted as rejected and
					// noted in coverage, not recorded.
					if (!server.method_18854()) {
						CaptureHooks.rejected(server);
						OptionalIntegrations.coverage.put(
							"ftbteams",
							"degraded: off-thread callback skipped"
						);
						return;
					}

					try {
						final Object current = getTeam.invoke(value);
						final Map<String, String> data = new LinkedHashMap<>();

						data.put("team_id", String.valueOf(teamId.invoke(current)));

						data.put("owner_at_notification", String.valueOf(owner.invoke(current)));

						data.put(
							"actor_source",
							"Initiator unavailable in public notification; "
								+ "changed owner/member is not attributed as actor"
						);

						// The event's runtime class picks the extra fields: ownership, member and
						// ally events add ids, and property changes only add a note.
						if (transfer.isInstance(value)) {
							final Object from = getFrom.invoke(value);

							if (from instanceof class_3222 player) {
								data.put("event_from_player_id", player.method_5845());
							}

							final Object to = getTo.invoke(value);

							if (to instanceof GameProfile profile) {
								data.put("new_owner_id", profile.getId().toString());
							}

						} else if (changed.isInstance(value)) {
							data.put("member_id", String.valueOf(getMember.invoke(value)));

							final Object before = previous.invoke(value);

							// previous_team_id is added only when getPreviousTeam returns a
							// present Optional.
							if (
								before instanceof Optional<?> optional
									&& optional.isPresent()
							) {
								data.put(
									"previous_team_id",
									String.valueOf(teamId.invoke(optional.get()))
								);
							}

						} else if (ally.isInstance(value)) {
							final Collection<?> players =
								(Collection<?>) getAllies.invoke(value);

							final StringBuilder ids = new StringBuilder();

							var count = 0;

							// At most 8 entries are examined; reaching a ninth sets
							// members_truncated and stops, while notification_members still gives
							// the full size. Entries that are not GameProfile use up a slot but
							// add no id.
							for (final Object entry : players) {
								if (count++ == 8) {
									data.put("members_truncated", "true");
									break;
								}

								if (entry instanceof GameProfile profile) {
									if (!ids.isEmpty()) ids.append(',');
									ids.append(profile.getId());
								}
							}

							data.put("affected_member_ids", ids.toString());

							data.put(
								"notification_members",
								Integer.toString(players.size())
							);

						} else if (name.equals("PROPERTIES_CHANGED")) {
							data.put(
								"evidence_limit",
								"Property-change notification; arbitrary property collections are not serialized"
							);
						}

						data.put(
							"position_kind",
							"Team-wide change; dimension and coordinates unavailable"
						);

						final EvidenceRuntime runtime =
							IServerProxy
								.of(server)
								.getEvidence();

						// Marked observed even when no runtime is available to store the capture.
						CaptureHooks.observed.add("ftbteams:public_event");

						if (runtime != null) {
							// Actor fields stay empty and coordinates zero because these
							// notifications carry no initiator or location.
							runtime.capture(
								new Evidence.Capture(
									System.currentTimeMillis(),

									"",
									"",
									"unknown",

									"ftbteams." + name.toLowerCase(Locale.ROOT),

									"observed",

									"logbook:unknown",

									0,
									0,
									0,

									"ftbteams:team",

									1,

									"ftbteams:public_event",

									data
								),

								false
							);
						}

					} catch (
						final ReflectiveOperationException
							| RuntimeException
							| LinkageError error
					) {
						// Only this event's listener is disabled; the others keep running.
						enabled[0] = false;

						CaptureHooks.failure(
							server,
							"ftbteams." + name,
							error
						);

						OptionalIntegrations.coverage.put(
							"ftbteams",
							"degraded: " + name + " disabled after failure"
						);
					}
				};

				register.invoke(target, listener);

				// The flag is cleared before unregistering, so the listener ignores callbacks even
				// if unregistering fails.
				installed.add(() -> {
					enabled[0] = false;

					try {
						unregister.invoke(target, listener);
					} catch (
						final ReflectiveOperationException
							| RuntimeException
							| LinkageError error
					) {
						LoggerFactory
							.getLogger("Logbook")
							.warn("FTB team listener cleanup failed", error);
					}
				});
			}

			// The caller receives cleanup actions only once all six listeners are registered.
			cleanup.addAll(installed);

			OptionalIntegrations.coverage.put(
				"ftbteams",
				"active public ownership/member/ally/property/deletion notifications; "
					+ "initiator unavailable"
			);

		} catch (final ClassNotFoundException absent) {
			installed.forEach(Runnable::run);
			OptionalIntegrations.coverage.put("ftbteams", "unavailable: mod/API absent");

		} catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
			// Listeners registered before the failure are unregistered, so a partial install
			// leaves none behind.
			installed.forEach(Runnable::run);
			OptionalIntegrations.coverage.put("ftbteams", "disabled: incompatible API");

			LoggerFactory
				.getLogger("Logbook")
				.warn("FTB Teams integration unavailable", error);
		}
	}
}
