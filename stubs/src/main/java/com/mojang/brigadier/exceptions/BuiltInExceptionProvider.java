/*
 * Stand-in for Brigadier's built-in exceptions: not the product. The failures the reader, the number arguments and
 * the dispatcher raise.
 */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptionProvider {
	private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command, see below for error");
	private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
	private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = simple("Expected whitespace to end one argument, but found trailing data");
	private static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer");
	private static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '%s'");
	private static final SimpleCommandExceptionType EXPECTED_DOUBLE = simple("Expected double");
	private static final DynamicCommandExceptionType INVALID_DOUBLE = dynamic("Invalid double '%s'");
	private static final DynamicCommandExceptionType EXPECTED_SYMBOL = dynamic("Expected '%s'");
	/**
	 * This stub takes only the bound, while Brigadier's takes both the value found and the bound
	 * and names both in the message.
	 */
	private static final DynamicCommandExceptionType INTEGER_TOO_LOW = dynamic("Integer must not be less than %s");
	private static final DynamicCommandExceptionType INTEGER_TOO_HIGH = dynamic("Integer must not be more than %s");

	private static SimpleCommandExceptionType simple(String text) {
		return new SimpleCommandExceptionType(new LiteralMessage(text));
	}

	private static DynamicCommandExceptionType dynamic(String format) {
		return new DynamicCommandExceptionType(value -> new LiteralMessage(String.format(format, value)));
	}

	public SimpleCommandExceptionType dispatcherUnknownCommand() {
		return UNKNOWN_COMMAND;
	}

	public SimpleCommandExceptionType dispatcherUnknownArgument() {
		return UNKNOWN_ARGUMENT;
	}

	public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
		return EXPECTED_SEPARATOR;
	}

	public SimpleCommandExceptionType readerExpectedInt() {
		return EXPECTED_INT;
	}

	public DynamicCommandExceptionType readerInvalidInt() {
		return INVALID_INT;
	}

	public SimpleCommandExceptionType readerExpectedDouble() {
		return EXPECTED_DOUBLE;
	}

	public DynamicCommandExceptionType readerInvalidDouble() {
		return INVALID_DOUBLE;
	}

	public DynamicCommandExceptionType readerExpectedSymbol() {
		return EXPECTED_SYMBOL;
	}

	public DynamicCommandExceptionType integerTooLow() {
		return INTEGER_TOO_LOW;
	}

	public DynamicCommandExceptionType integerTooHigh() {
		return INTEGER_TOO_HIGH;
	}
}
