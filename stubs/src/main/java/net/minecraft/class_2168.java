/*
 * Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): not the product. Who runs a command, where,
 * with which permission level, and where its output goes.
 */
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
	private final Consumer<class_2561> output;
	private final class_243 position;
	private final class_3218 world;
	private final int level;
	private final String name;
	private final class_1297 entity;
	private final MinecraftServer server;

	public class_2168(Consumer<class_2561> output, class_243 position, class_3218 world, int level, String name, class_1297 entity, MinecraftServer server) {
		this.output = output;
		this.position = position;
		this.world = world;
		this.level = level;
		this.name = name;
		this.entity = entity;
		this.server = server;
	}

	public class_243 method_9222() {
		return position;
	}

	public class_1297 method_9228() {
		return entity;
	}

	public MinecraftServer method_9211() {
		return server;
	}

	public class_3218 method_9225() {
		return world;
	}

	public String method_9214() {
		return name;
	}

	public boolean method_9259(int level) {
		return this.level >= level;
	}

	public void method_45068(class_2561 message) {
		output.accept(message);
	}

	public void method_9213(class_2561 message) {
		output.accept(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061));
	}

	/**
	 * In this stub broadcastToOps is ignored and the feedback always goes to the output; in the
	 * game, true also sends the feedback to the server's operators.
	 */
	public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
		output.accept(feedback.get());
	}
}
