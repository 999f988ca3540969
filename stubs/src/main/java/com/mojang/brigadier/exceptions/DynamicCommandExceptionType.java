/*
 * Stand-in for Brigadier's DynamicCommandExceptionType: not the product. A failure whose message names a value.
 */
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;

public class DynamicCommandExceptionType {
	private final Function<Object, Message> function;

	public DynamicCommandExceptionType(Function<Object, Message> function) {
		this.function = function;
	}

	public CommandSyntaxException create(Object value) {
		return new CommandSyntaxException(function.apply(value));
	}

	public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object value) {
		return new CommandSyntaxException(function.apply(value), reader.getString(), reader.getCursor());
	}
}
