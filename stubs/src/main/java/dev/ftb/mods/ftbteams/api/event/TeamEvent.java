/*
 * Stand-in for FTB Teams' TeamEvent: not the product. The team a notification is about, and the events that carry
 * the notifications to their listeners.
 */
package dev.ftb.mods.ftbteams.api.event;

import java.util.function.Consumer;

import dev.architectury.event.Event;
import dev.ftb.mods.ftbteams.api.Team;

public class TeamEvent {
	public static final Event<Consumer<PlayerTransferredTeamOwnershipEvent>> OWNERSHIP_TRANSFERRED = event();
	public static final Event<Consumer<TeamEvent>> PROPERTIES_CHANGED = event();
	public static final Event<Consumer<PlayerChangedTeamEvent>> PLAYER_CHANGED = event();
	public static final Event<Consumer<TeamAllyEvent>> ADD_ALLY = event();
	public static final Event<Consumer<TeamAllyEvent>> REMOVE_ALLY = event();
	public static final Event<Consumer<TeamEvent>> DELETED = event();

	private final Team team;

	public TeamEvent(Team team) {
		this.team = team;
	}

	private static <T> Event<Consumer<T>> event() {
		return new Event<>(listeners -> value -> listeners.forEach(listener -> listener.accept(value)));
	}

	public Team getTeam() {
		return team;
	}
}
