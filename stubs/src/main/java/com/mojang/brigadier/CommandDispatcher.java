/*
 * Stand-in for Brigadier's CommandDispatcher: not the product. Holds the command tree, parses input against it
 * (a literal that matches the next word wins over argument nodes; nodes the source may not use are skipped;
 * a redirect continues with the target's children) and runs the command of the node the input ends on.
 */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public RootCommandNode<S> getRoot() {
		return root;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader reader = new StringReader(input);
		Map<String, Object> arguments = new LinkedHashMap<>();
		CommandNode<S> node = parse(root, reader, source, arguments);
		if (node.getCommand() == null) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}

	/** The node the whole input ends on, with the arguments read on the way; the furthest failure otherwise. */
	private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
		int start = reader.getCursor();
		CommandSyntaxException failure = null;
		for (CommandNode<S> child : relevant(node, reader)) {
			if (!child.canUse(source)) continue;
			Map<String, Object> parsed = new LinkedHashMap<>(arguments);
			try {
				child.parse(reader, parsed);
				if (reader.canRead() && reader.peek() != ' ') {
					throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
				}
				if (reader.canRead()) {
					reader.skip();
					// Only the target's children are followed here, while Brigadier also applies
					// the redirect's modifier to the source.
					child = parse(child.getRedirect() != null ? child.getRedirect() : child, reader, source, parsed);
				}
				arguments.putAll(parsed);
				return child;
			} catch (CommandSyntaxException e) {
				if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
				reader.setCursor(start);
			}
		}
		if (failure != null) throw failure;
		throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
	}

	private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
		String rest = reader.getRemaining();
		int space = rest.indexOf(' ');
		CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
		if (literal instanceof LiteralCommandNode) return List.of(literal);
		List<CommandNode<S>> arguments = new ArrayList<>();
		for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) arguments.add(child);
		return arguments;
	}
}
