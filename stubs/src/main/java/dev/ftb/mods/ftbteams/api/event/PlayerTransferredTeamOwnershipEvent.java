/*
 * Stand-in for FTB Teams' PlayerTransferredTeamOwnershipEvent: not the product. The owner handed the team to a member.
 */
package dev.ftb.mods.ftbteams.api.event;

import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.class_3222;

public class PlayerTransferredTeamOwnershipEvent extends TeamEvent {
	private final class_3222 from;
	private final GameProfile to;

	public PlayerTransferredTeamOwnershipEvent(Team team, class_3222 from, GameProfile to) {
		super(team);
		this.from = from;
		this.to = to;
	}

	public class_3222 getFrom() {
		return from;
	}

	public GameProfile getToProfile() {
		return to;
	}
}
