/*
 * Stand-in console lines for ships (Sable and Simulated stand-ins): not part of the product. Each runs in the
 * overworld through the stand-in mods' own methods, as a ship's controls and Simulated's assembler would.
 *
 *   assemble <x> <y> <z>                              physics pause|resume
 *   ship <id> move <x> <y> <z> [yaw]                 ship <id> setblock <dx> <dy> <dz> <block>     ship <id> disassemble
 *
 * A ship is named by the start of its id; ship offsets count from the block it was assembled at.
 */
package stubs.server;

import java.util.Set;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

final class ShipLines {
	static final Set<String> LINES = Set.of("assemble", "ship", "physics");

	private ShipLines() {
	}

	/** Runs the line and answers what it did, or why it did nothing. */
	static String run(class_3218 world, String[] words) {
		try {
			SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(world);
			if (words[0].equals("physics")) {
				physics.setPaused(words[1].equals("pause"));
				return "physics " + (physics.getPaused() ? "paused" : "running");
			}
			if (words[0].equals("assemble")) {
				class_2338 pos = new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
				SimAssemblyHelper.AssemblyResult result = SimAssemblyHelper.assembleFromSingleBlock(world, pos, pos, true, false);
				if (result == null) return "assemble: nothing assembled (no block there, or more than " + SimAssemblyHelper.LIMIT + " connected)";
				return "assembled ship " + result.subLevel().getUniqueId() + " from " + result.subLevel().getPlot().blocks().size() + " blocks";
			}
			SubLevelContainer container = SubLevelContainer.getContainer(world);
			ServerSubLevel ship = (ServerSubLevel) container.getAllSubLevels().stream().filter(s -> s.getUniqueId().toString().startsWith(words[1])).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no ship " + words[1]));
			String name = "ship " + ship.getUniqueId();
			switch (words[2]) {
				case "move" -> {
					Quaterniond turn = new Quaterniond().rotateY(Math.toRadians(words.length > 6 ? Double.parseDouble(words[6]) : 0));
					if (!physics.step(ship, new Vector3d(Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])), turn))
						return name + " did not move: physics paused";
					Vector3dc at = ship.logicalPose().position();
					return name + " at " + new class_243(at.x(), at.y(), at.z()) + " yaw " + (words.length > 6 ? words[6] : "0");
				}
				case "setblock" -> {
					class_2338 pos = ship.getPlot().center().method_10069(Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]));
					class_2960 id = class_2960.method_12829(words[6]);
					if (id == null || !class_7923.field_41175.method_10250(id)) throw new IllegalArgumentException("no block " + words[6]);
					boolean changed = ship.getPlot().setBlockState(pos, class_7923.field_41175.method_10223(id).method_9564());
					return name + " setblock plot " + pos.method_23854() + " (world " + ship.logicalPose().transformPosition(class_243.method_24953(pos)) + "): " + changed;
				}
				case "disassemble" -> {
					Vector3dc at = ship.logicalPose().position();
					SimAssemblyHelper.disassembleSubLevel(world, ship, ship.getPlot().center(), class_2338.method_49638(new class_243(at.x(), at.y(), at.z())), class_2470.NONE, false);
					container.remove(ship, SubLevelObserver.RemovalReason.REMOVED);
					return "disassembled " + name;
				}
				default -> throw new IllegalArgumentException("unknown ship line " + words[2]);
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			return words[0] + ": " + (e.getMessage() == null ? "missing arguments; see the README" : e.getMessage());
		}
	}
}
