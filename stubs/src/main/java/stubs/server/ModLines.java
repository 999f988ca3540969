/*
 * Stand-in console lines for what players do with the optional mods (Waystones, FTB Chunks and Teams, Cobblemon, Open
 * Parties and Claims): not part of the product. Each line does the mod's action on the stand-in mods' state and fires
 * the mod's own event, as the mod does:
 *
 *   waystone <player> activate|warp <x> <y> <z>           chunk <player> claim|unclaim|load|unload <chunk x> <chunk z>
 *   team <player> join|transfer|ally <other player>        cobblemon <player> catch|release <species>
 *   cobblemon <player> trade <species> <other> <species>  opac <player> claim|forceload|unclaim <chunk x> <chunk z>
 *   opac <player> unclaimall
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.TradeCompletedEvent;
import com.cobblemon.mod.common.api.events.storage.ReleasePokemonEvent;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.trade.TradeParticipant;

import dev.architectury.event.Event;
import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.event.PlayerChangedTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerTransferredTeamOwnershipEvent;
import dev.ftb.mods.ftbteams.api.event.TeamAllyEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystoneTeleportContext;
import net.blay09.mods.waystones.api.event.WaystoneActivatedEvent;
import net.blay09.mods.waystones.api.event.WaystoneTeleportEvent;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public final class ModLines {
	private static final Set<String> LINES = Set.of("waystone", "chunk", "team", "cobblemon", "opac");

	private final MinecraftServer server;
	private final Consumer<String> say;
	private final List<Waystone> waystones = new ArrayList<>();
	private final Set<List<UUID>> activated = new HashSet<>();
	private final Map<UUID, Team> teams = new HashMap<>();
	private final Map<Team, ChunkTeamData> teamData = new HashMap<>();
	private final Map<ChunkDimPos, ClaimedChunk> chunks = new HashMap<>();
	private final Map<UUID, List<Pokemon>> parties = new HashMap<>();

	ModLines(MinecraftServer server, Consumer<String> say) {
		this.server = server;
		this.say = say;
	}

	/** Runs the line on the server thread when it is one of these; false when it is not. */
	boolean handle(String[] words) {
		if (!LINES.contains(words[0])) return false;
		try {
			class_3222 player = player(words[1]);
			switch (words[0]) {
				case "waystone" -> waystone(player, words[2], new class_2338(Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5])));
				case "chunk" -> chunk(player, words[2], new ChunkDimPos(player.method_37908().method_27983(), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
				case "team" -> team(player, words[2], player(words[3]));
				case "cobblemon" -> cobblemon(player, words);
				default -> opac(player, words);
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			say.accept(words[0] + ": " + (e.getMessage() == null ? "missing arguments; see the README" : e.getMessage()));
		}
		return true;
	}

	/** Activating makes the waystone there on first use; warping needs it activated and leaves from one within 3 blocks. */
	private void waystone(class_3222 player, String action, class_2338 pos) {
		class_5321<class_1937> dimension = player.method_37908().method_27983();
		Waystone stone = waystones.stream().filter(w -> w.getDimension() == dimension && w.getPos().equals(pos)).findFirst().orElse(null);
		if (action.equals("activate")) {
			if (stone == null) waystones.add(stone = new Waystone(UUID.randomUUID(), dimension, pos, player.method_5667()));
			if (activated.add(List.of(stone.getWaystoneUid(), player.method_5667()))) Balm.getEvents().fireEvent(new WaystoneActivatedEvent(player, stone));
		} else if (action.equals("warp") && stone != null && activated.contains(List.of(stone.getWaystoneUid(), player.method_5667()))) {
			class_243 at = player.method_19538();
			Waystone target = stone;
			Optional<Waystone> from = waystones.stream().filter(w -> w != target && w.getDimension() == dimension && distance(class_243.method_24953(w.getPos()), at) <= 3).findFirst();
			player.method_14251(player.method_51469(), pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 0.5, player.method_36454(), player.method_36455());
			Balm.getEvents().fireEvent(new WaystoneTeleportEvent.Post(new WaystoneTeleportContext(player, stone, from), List.of(player)));
		} else {
			throw new IllegalArgumentException(player.getName() + " cannot " + action + " at " + pos.method_23854());
		}
		say.accept(player.getName() + " " + action + " waystone " + stone.getWaystoneUid() + " at " + pos.method_23854());
	}

	private static double distance(class_243 a, class_243 b) {
		return Math.sqrt(Math.pow(a.field_1352 - b.field_1352, 2) + Math.pow(a.field_1351 - b.field_1351, 2) + Math.pow(a.field_1350 - b.field_1350, 2));
	}

	/** Claims for the player's team; unclaiming and force-loading only the team's own claims. */
	private void chunk(class_3222 player, String action, ChunkDimPos pos) {
		ClaimedChunk chunk = chunks.get(pos);
		Team team = team(player);
		boolean ours = chunk != null && chunk.getTeamData().getTeam() == team;
		// Any chunk no one holds can be claimed here, and any of the team's claims can be
		// force-loaded, with no cap checked; FTB Chunks limits how many chunks a team may claim
		// and force-load.
		Event<ClaimedChunkEvent.After> event = switch (action) {
			case "claim" -> chunk == null ? ClaimedChunkEvent.AFTER_CLAIM : null;
			case "unclaim" -> ours ? ClaimedChunkEvent.AFTER_UNCLAIM : null;
			case "load" -> ours && !chunk.forceLoaded ? ClaimedChunkEvent.AFTER_LOAD : null;
			case "unload" -> ours && chunk.forceLoaded ? ClaimedChunkEvent.AFTER_UNLOAD : null;
			default -> throw new IllegalArgumentException("no chunk action " + action);
		};
		if (event == null) throw new IllegalArgumentException(player.getName() + " cannot " + action + " chunk " + pos.x() + " " + pos.z());
		if (chunk == null) chunks.put(pos, chunk = new ClaimedChunk(pos, teamData.computeIfAbsent(team, ChunkTeamData::new)));
		else if (action.equals("unclaim")) chunks.remove(pos);
		else chunk.forceLoaded = action.equals("load");
		event.invoker().after(player.method_5671(), chunk);
		say.accept(player.getName() + " " + action + " chunk " + pos.x() + " " + pos.z() + " for team " + team.getTeamId());
	}

	/** A player's team: their own until they join another's. */
	private Team team(class_3222 player) {
		return teams.computeIfAbsent(player.method_5667(), Team::new);
	}

	private void team(class_3222 player, String action, class_3222 other) {
		Team team = team(player), theirs = team(other);
		switch (action) {
			case "join" -> {
				if (team == theirs) throw new IllegalArgumentException(player.getName() + " is in that team");
				teams.put(player.method_5667(), theirs);
				TeamEvent.PLAYER_CHANGED.invoker().accept(new PlayerChangedTeamEvent(theirs, team, player.method_5667()));
			}
			case "transfer" -> {
				if (team != theirs || !team.getOwner().equals(player.method_5667())) throw new IllegalArgumentException(player.getName() + " does not own a team with " + other.getName());
				team.setOwner(other.method_5667());
				TeamEvent.OWNERSHIP_TRANSFERRED.invoker().accept(new PlayerTransferredTeamOwnershipEvent(team, player, other.method_7334()));
			}
			case "ally" -> {
				if (team == theirs || !team.allies.add(other.method_5667())) throw new IllegalArgumentException(other.getName() + " is no new ally");
				TeamEvent.ADD_ALLY.invoker().accept(new TeamAllyEvent(team, List.of(other.method_7334())));
			}
			default -> throw new IllegalArgumentException("no team action " + action);
		}
		say.accept(player.getName() + " " + action + " " + other.getName() + ": team " + team(player).getTeamId());
	}

	private void cobblemon(class_3222 player, String[] words) {
		List<Pokemon> party = party(player);
		switch (words[2]) {
			case "catch" -> {
				class_2960 species = class_2960.method_12829(words[3].contains(":") ? words[3] : "cobblemon:" + words[3]);
				if (species == null) throw new IllegalArgumentException("no species " + words[3]);
				Pokemon caught = new Pokemon(UUID.randomUUID(), new Species(species));
				party.add(caught);
				CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(player, caught));
			}
			case "release" -> {
				Pokemon released = pokemon(player, words[3]);
				party.remove(released);
				CobblemonEvents.POKEMON_RELEASED_EVENT_POST.emit(new ReleasePokemonEvent.Post(player, released));
			}
			case "trade" -> {
				class_3222 other = player(words[4]);
				Pokemon given = pokemon(player, words[3]), taken = pokemon(other, words[5]);
				party.set(party.indexOf(given), taken);
				party(other).set(party(other).indexOf(taken), given);
				CobblemonEvents.TRADE_COMPLETED.emit(new TradeCompletedEvent(new TradeParticipant(player.method_5667()), given, new TradeParticipant(other.method_5667()), taken));
			}
			default -> throw new IllegalArgumentException("no cobblemon action " + words[2]);
		}
		say.accept(player.getName() + "'s party: " + party.stream().map(p -> p.getSpecies().getResourceIdentifier().toString()).toList());
	}

	private List<Pokemon> party(class_3222 player) {
		return parties.computeIfAbsent(player.method_5667(), id -> new ArrayList<>());
	}

	/** The first Pokemon of that species (id or cobblemon path) in the player's party. */
	private Pokemon pokemon(class_3222 player, String species) {
		for (Pokemon pokemon : party(player)) {
			class_2960 id = pokemon.getSpecies().getResourceIdentifier();
			if (id.toString().equals(species) || id.toString().equals("cobblemon:" + species)) return pokemon;
		}
		throw new IllegalArgumentException(player.getName() + " has no " + species);
	}

	private void opac(class_3222 player, String[] words) {
		IServerClaimsManagerAPI claims = OpenPACServerAPI.get(server).getServerClaimsManager();
		class_2960 dimension = player.method_37908().method_27983().method_29177();
		String done = switch (words[2]) {
			case "claim", "forceload" -> String.valueOf(claims.claim(dimension, Integer.parseInt(words[3]), Integer.parseInt(words[4]), player.method_5667(), words[2].equals("forceload")));
			case "unclaim" -> String.valueOf(claims.unclaim(dimension, Integer.parseInt(words[3]), Integer.parseInt(words[4]), player.method_5667()));
			case "unclaimall" -> claims.unclaimAll(dimension, player.method_5667()) + " chunks unclaimed";
			default -> throw new IllegalArgumentException("no opac action " + words[2]);
		};
		say.accept("opac " + player.getName() + " " + words[2] + ": " + done);
	}

	private class_3222 player(String name) {
		class_3222 player = server.method_3760().getPlayer(name);
		if (player == null) throw new IllegalArgumentException("no player " + name + " online");
		return player;
	}
}
