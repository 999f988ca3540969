/*
 * Stand-in for Minecraft's dedicated server: not part of the product. Runs the server with the mods on the class
 * path (the loader agent applies their mixins) and reads console lines from standard input: "stop", a command run as
 * the console, or one of the lines below for what players and the world do, each done through the game's own methods.
 *
 *   join <player> [level]                 leave <player>                as <player> <command>
 *   tp <player> <x> <y> <z> [yaw pitch [dimension]]   give <player> <item> [count]  inv <player>
 *   break <player> <x> <y> <z>            mine <player> <x> <y> <z>     place <player> <block> <x> <y> <z>
 *   drop <player> <item> [count]          pickup <player>
 *   open <player> <x> <y> <z>             open <player> villager        click <player> <slot> [right]   close <player>
 *   villager <x> <y> <z>                  trade <player> <offer>        sign <player> <x> <y> <z> <line|line|line|line>
 *   setblock <x> <y> <z> <block>         explode <x> <y> <z> <power>   use <player> <x> <y> <z>
 *   ae2 <player> insert|extract <item> <count>    rs <player> insert|extract <item> <count>
 *   rs1 <player> <x> <y> <z> insert|extract <item> <count>    create <x> <y> <z>
 *   carry <player> <x> <y> <z>            carry <player> villager       carry <player> place <x> <y> <z>
 * and the event mods' lines in ModLines.
 *   assemble, ship and physics lines: see ShipLines
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.me.storage.NetworkStorage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageImpl;
import com.refinedmods.refinedstorage.apiimpl.network.Network;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.ChestBlockEntity;
import net.minecraft.VillagerEntity;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1927;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2846;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_3965;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import tschipp.carryon.common.carry.PickupHandler;
import tschipp.carryon.common.carry.PlacementHandler;

public class DedicatedServer extends MinecraftServer {
	private static final Set<String> LINES = Set.of("join", "leave", "as", "tp", "give", "inv", "break", "mine", "place", "drop", "pickup",
		"open", "click", "close", "villager", "trade", "sign", "setblock", "explode", "use",
		"ae2", "rs", "rs1", "create", "carry");
	/** The storage mods' networks: one AE2 network and one Refined Storage 2 network, Refined Storage 1 networks by controller position. */
	private final NetworkStorage ae2 = new NetworkStorage();
	/**
	 * These storages stand alone with no placed blocks, unlike the mods, whose networks are formed
	 * from blocks in the world; every ae2 or rs line from any player reaches the same one, and an
	 * rs1 network is created by the first line that names its position.
	 */
	private final RootStorageImpl refinedStorage = new RootStorageImpl();
	private final Map<class_2338, Network> refinedStorage1 = new HashMap<>();
	private final ModLines mods = new ModLines(this, this::say);

	public DedicatedServer(Path directory) {
		super(directory, class_2170.class_5364.DEDICATED);
	}

	/** A server of another kind (the integrated one) that reads the same lines. */
	protected DedicatedServer(Path directory, class_2170.class_5364 environment) {
		super(directory, environment);
	}

	public static void main(String[] args) throws IOException {
		DedicatedServer server = new DedicatedServer(Path.of("world"));
		server.start();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Reading stops at the first line that is "stop" after trimming, before the command
		// manager sees it, whereas the game's dedicated server runs "stop" as its ordinary console
		// command; end of input also ends the loop.
		for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
			String typed = line.trim();
			if (!typed.isEmpty()) server.execute(() -> server.handle(typed));
		}
		server.submit(() -> null).join();
		server.stop();
		System.exit(0);
	}

	/** Prints what a player receives, with the player's name and the command of each clickable part. */
	protected void onPlayerMessage(class_3222 player, class_2561 message, boolean overlay) {
		// Messages meant for a player are printed to standard output, since no client connection
		// exists here, whereas the game's server sends them to the player's client.
		System.out.println("[" + player.getName() + (overlay ? " action bar" : "") + "] " + (message instanceof class_5250 text ? text.withCommands() : message.getString()));
	}

	private void say(String text) {
		onConsoleMessage(class_2561.method_43470(text));
	}

	/** Runs one console line on the server thread. */
	public void handle(String line) {
		String[] words = line.trim().split("\\s+");
		if (mods.handle(words)) return;
		if (ShipLines.LINES.contains(words[0])) {
			say(ShipLines.run(method_3847(OVERWORLD), words));
			return;
		}
		if (!LINES.contains(words[0])) {
			getCommandManager().execute(getCommandSource(), line.trim());
			return;
		}
		try {
			world(words);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			say(words[0] + ": " + (e.getMessage() == null ? "missing arguments; see the README" : e.getMessage()));
		}
	}

	private void world(String[] words) {
		class_3218 overworld = method_3847(OVERWORLD);
		switch (words[0]) {
			case "join" -> {
				// The player is made from the typed name with no network connection, unlike the
				// game, where a player exists only after a client logs in.
				class_3222 player = method_3760().join(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
				player.setMessageListener((message, overlay) -> onPlayerMessage(player, message, overlay));
				say(player.getName() + " joined the game (" + player.method_5845() + ")");
			}
			case "setblock" -> {
				class_2338 pos = pos(words, 1);
				say("setblock " + pos.method_23854() + ": " + overworld.method_30092(pos, block(words[4]).method_9564(), 3, 512));
			}
			case "explode" -> {
				new class_1927(overworld, null, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Float.parseFloat(words[4])).method_8350(true);
				say("explosion at " + String.join(" ", Arrays.copyOfRange(words, 1, 4)));
			}
			case "villager" -> {
				VillagerEntity villager = new VillagerEntity(overworld, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
				overworld.spawnEntity(villager);
				for (int i = 0; i < villager.getOffers().size(); i++) say("villager offer " + i + ": " + villager.getOffers().get(i));
			}
			case "create" -> {
				class_2338 pos = pos(words, 1);
				BlockHelper.destroyBlockAs(overworld, pos, null, class_1799.field_8037, 1, stack -> say("create drops " + stack));
				say("create " + pos.method_23854() + ": now " + overworld.method_8320(pos));
			}
			default -> player(player(words[1]), words);
		}
	}

	private void player(class_3222 player, String[] words) {
		class_3218 world = player.method_51469();
		switch (words[0]) {
			case "leave" -> {
				method_3760().leave(player);
				say(player.getName() + " left the game");
			}
			case "as" -> getCommandManager().execute(player.method_5671(), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
			case "tp" -> player.method_14251(words.length > 7 ? level(words[7]) : world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
				words.length > 6 ? Float.parseFloat(words[5]) : player.method_36454(), words.length > 6 ? Float.parseFloat(words[6]) : player.method_36455());
			case "give" -> {
				class_1799 stack = new class_1799(item(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
				player.method_31548().method_7394(stack);
				say("gave " + player.getName() + " items; left over: " + stack.method_7947());
			}
			case "inv" -> {
				class_1703 menu = player.field_7512;
				for (int slot = 0; slot < menu.field_7761.size(); slot++) {
					if (!menu.field_7761.get(slot).method_7677().method_7960()) say("slot " + slot + ": " + menu.field_7761.get(slot).method_7677());
				}
				say("cursor: " + menu.method_34255());
			}
			case "break" -> {
				player.getInteractionManager().method_21717(pos(words, 2), 0, "destroyed");
				say("break " + pos(words, 2).method_23854() + ": now " + world.method_8320(pos(words, 2)));
			}
			case "mine" -> player.getInteractionManager().method_14263(pos(words, 2), class_2846.class_2847.field_12968, class_2350.field_11036, world.method_31600(), 0);
			case "use" -> say("use " + pos(words, 2).method_23854() + ": " + player.getInteractionManager().method_14262(player, world, player.method_6047(),
				class_1268.field_5808, new class_3965(class_243.method_24953(pos(words, 2)), pos(words, 2), class_239.class_240.field_1332)));
			case "place" -> {
				class_1792 item = item(words[2]);
				int slot = find(player.method_31548(), item);
				if (!(item instanceof class_1747 block) || slot < 0) throw new IllegalArgumentException(player.getName() + " has no " + words[2] + " to place");
				class_1799 stack = player.method_31548().method_5438(slot).copy();
				boolean placed = block.place(new class_1750(world, player, stack, pos(words, 3)));
				player.method_31548().method_5447(slot, stack.method_7960() ? class_1799.field_8037 : stack);
				say("place " + pos(words, 3).method_23854() + ": " + placed);
			}
			case "drop" -> {
				class_1661 inventory = player.method_31548();
				int slot = find(inventory, item(words[2]));
				if (slot < 0) throw new IllegalArgumentException(player.getName() + " has no " + words[2]);
				class_1799 rest = inventory.method_5438(slot).copy(), dropped = rest.split(words.length > 3 ? Integer.parseInt(words[3]) : rest.method_7947());
				inventory.method_5447(slot, rest.method_7960() ? class_1799.field_8037 : rest);
				class_1542 item = player.method_7329(dropped, false, true);
				say("dropped " + dropped + " at " + item.method_19538());
			}
			case "pickup" -> {
				for (class_1297 entity : world.method_8335(player, player.getBoundingBox().method_1014(4))) {
					if (entity instanceof class_1542 item) {
						class_1799 before = item.method_6983().copy();
						item.method_5694(player);
						say("picked up " + (before.method_7947() - item.method_6983().method_7947()) + " of " + before);
					}
				}
			}
			case "open" -> {
				class_3908 factory = words[2].equals("villager") ? villager(player) : world.getBlockEntity(pos(words, 2)) instanceof ChestBlockEntity chest ? chest : null;
				if (factory == null) throw new IllegalArgumentException("nothing to open there");
				say("open: " + player.method_17355(factory));
			}
			case "click" -> {
				player.field_7512.method_7593(Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right") ? 1 : 0, class_1713.field_7790, player);
				say("cursor: " + player.field_7512.method_34255());
			}
			case "close" -> player.closeHandledScreen();
			case "trade" -> trade(player, villager(player).getOffers().get(Integer.parseInt(words[2])));
			case "sign" -> {
				if (!(world.getBlockEntity(pos(words, 2)) instanceof class_2625 sign)) throw new IllegalArgumentException("no sign there");
				String text = String.join(" ", Arrays.copyOfRange(words, 5, words.length));
				sign.method_49836(player, true, List.of(text.split("\\|", -1)));
				say("sign " + pos(words, 2).method_23854() + " edited");
			}
			case "ae2" -> store(player, words, 2, (item, amount, insert, perform) -> {
				Actionable mode = perform ? Actionable.MODULATE : Actionable.SIMULATE;
				return insert ? ae2.insert(new AEKey(item), amount, mode, IActionSource.ofPlayer(player)) : ae2.extract(new AEKey(item), amount, mode, IActionSource.ofPlayer(player));
			});
			case "rs" -> store(player, words, 2, (item, amount, insert, perform) -> {
				Action action = perform ? Action.EXECUTE : Action.SIMULATE;
				Actor actor = player::getName;
				return insert ? refinedStorage.insert(new ItemResource(item), amount, action, actor) : refinedStorage.extract(new ItemResource(item), amount, action, actor);
			});
			case "rs1" -> {
				Network network = refinedStorage1.computeIfAbsent(pos(words, 2), pos -> new Network(world, pos));
				store(player, words, 5, (item, amount, insert, perform) -> {
					com.refinedmods.refinedstorage.api.util.Action action = perform ? com.refinedmods.refinedstorage.api.util.Action.PERFORM : com.refinedmods.refinedstorage.api.util.Action.SIMULATE;
					class_1799 stack = new class_1799(item, (int) amount);
					return insert ? amount - network.insertItem(stack, (int) amount, action).method_7947() : network.extractItem(stack, (int) amount, 0, action, stored -> true).method_7947();
				});
			}
			case "carry" -> say("carry: " + switch (words[2]) {
				case "villager" -> PickupHandler.tryPickupEntity(player, villager(player), entity -> true);
				case "place" -> PlacementHandler.tryPlaceBlock(player, pos(words, 3), class_2350.field_11036, (pos, state) -> true);
				default -> PickupHandler.tryPickUpBlock(player, pos(words, 2), world, (state, pos) -> true);
			});
			default -> throw new IllegalArgumentException("unknown line");
		}
	}

	/** Pays for the offer from the inventory by clicks in the merchant menu, takes the result into the inventory and closes. */
	private void trade(class_3222 player, class_1914 offer) {
		VillagerEntity villager = villager(player);
		player.method_17355(villager);
		class_1703 menu = player.field_7512;
		int payment = find(player.method_31548(), offer.getFirstBuy().method_7909());
		if (payment < 0) throw new IllegalArgumentException(player.getName() + " cannot pay " + offer);
		click(player, 3 + payment);
		click(player, 0);
		if (!menu.method_34255().method_7960()) click(player, 3 + payment);
		say("trade output: " + menu.field_7761.get(2).method_7677());
		click(player, 2);
		int free = find(player.method_31548(), menu.method_34255().method_7909());
		click(player, 3 + (free >= 0 ? free : find(player.method_31548(), class_1799.field_8037.method_7909())));
		player.closeHandledScreen();
		say("traded: " + offer);
	}

	/** A mod's storage as a line reaches it: moves up to amount of the item in or out, simulated or performed; returns the amount moved. */
	private interface Storage {
		long move(class_1792 item, long amount, boolean insert, boolean perform);
	}

	/** Moves items between the inventory and a mod's storage as its terminal does: simulates the amount, then performs that. */
	private void store(class_3222 player, String[] words, int at, Storage storage) {
		class_1792 item = item(words[at + 1]);
		int count = Integer.parseInt(words[at + 2]);
		class_1661 inventory = player.method_31548();
		if (words[at].equals("insert")) {
			int slot = find(inventory, item);
			if (slot < 0) throw new IllegalArgumentException(player.getName() + " has no " + words[at + 1]);
			class_1799 rest = inventory.method_5438(slot).copy();
			class_1799 stored = rest.split((int) storage.move(item, storage.move(item, Math.min(count, rest.method_7947()), true, false), true, true));
			inventory.method_5447(slot, rest.method_7960() ? class_1799.field_8037 : rest);
			say(words[0] + " stored " + stored);
		} else if (words[at].equals("extract")) {
			class_1799 taken = new class_1799(item, (int) storage.move(item, storage.move(item, count, false, false), false, true));
			String text = words[0] + " took " + taken;
			inventory.method_7394(taken);
			say(text + "; left over: " + taken.method_7947());
		} else throw new IllegalArgumentException("insert or extract, not " + words[at]);
	}

	private static void click(class_3222 player, int slot) {
		player.field_7512.method_7593(slot, 0, class_1713.field_7790, player);
	}

	private VillagerEntity villager(class_3222 player) {
		for (class_1297 entity : player.method_51469().method_8335(player, player.getBoundingBox().method_1014(8))) {
			if (entity instanceof VillagerEntity villager) return villager;
		}
		throw new IllegalArgumentException("no villager within 8 blocks of " + player.getName());
	}

	private class_3222 player(String name) {
		class_3222 player = method_3760().getPlayer(name);
		if (player == null) throw new IllegalArgumentException("no player " + name + " online");
		return player;
	}

	private class_3218 level(String id) {
		for (class_3218 level : method_3738()) if (level.method_27983().method_29177().toString().equals(id)) return level;
		throw new IllegalArgumentException("no dimension " + id);
	}

	private static int find(class_1661 inventory, class_1792 item) {
		for (int slot = 0; slot < inventory.method_5439(); slot++) if (inventory.method_5438(slot).method_7909() == item) return slot;
		return -1;
	}

	private static class_2338 pos(String[] words, int from) {
		return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
	}

	private static class_2248 block(String id) {
		class_2960 key = class_2960.method_12829(id);
		if (key == null || !class_7923.field_41175.method_10250(key)) throw new IllegalArgumentException("no block " + id);
		return class_7923.field_41175.method_10223(key);
	}

	private static class_1792 item(String id) {
		class_2960 key = class_2960.method_12829(id);
		if (key == null || !class_7923.field_41178.method_10250(key)) throw new IllegalArgumentException("no item " + id);
		return class_7923.field_41178.method_10223(key);
	}
}
