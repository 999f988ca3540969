/*
 * Turns a line of filter keys and values into one Filters record, and offers tab completion for
 * the same syntax. parse reads keys left to right, hands each value to the matching argument
 * parser and collects repeated keys into lists, so two block entries give a two-element list.
 * Completion does no real parsing: listSuggestions tokenizes the text before the last space,
 * computeExpect counts the value tokens each key still needs, and the resulting Expect picks the
 * suggestion source for the token being typed. parseFromGreedy runs the same parse over a string
 * argument's text.
 */
package telvarel.logbook.command;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2168;
import net.minecraft.class_2172;
import net.minecraft.class_2181;
import net.minecraft.class_2186;
import net.minecraft.class_2247;
import net.minecraft.class_2257;
import net.minecraft.class_2267;
import net.minecraft.class_2277;
import net.minecraft.class_2287;
import net.minecraft.class_2290;
import net.minecraft.class_2300;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7157;

/**
 * Parses a space-delimited list of key-value filters:
 *
 *   dimension <id>
 *   block <blockstate>
 *   item <itemstate>
 *   player <selector>
 *   location <pos> <distance>
 *   unique
 *   limit <n>
 */
public final class FiltersArgumentType implements ArgumentType<FiltersArgumentType.Filters> {

	/**
	 * Serves completion, which offers these words, and computeExpect, which skips any token in key
	 * position that is not listed here.
	 */
	private static final List<String> KEYS = List.of(
			"dimension", "block", "item", "player", "location", "unique", "limit"
	);

	private static final DynamicCommandExceptionType UNKNOWN_KEY = new DynamicCommandExceptionType(
			k -> class_2561.method_43470("Unknown filter key: " + k));
	private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(
			id -> class_2561.method_43470("Unknown block: " + id));
	private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(
			class_2561.method_43470("Expected a value after filter key"));

	private static final SimpleCommandExceptionType NEGATIVE_DISTANCE = new SimpleCommandExceptionType(
			class_2561.method_43470("Distance must be >= 0"));

	private static final SimpleCommandExceptionType INVALID_LIMIT = new SimpleCommandExceptionType(
			class_2561.method_43470("Limit must be > 0"));

	/**
	 * Passed to the class_2257 and class_2287 parsers and their suggestion providers, which serve
	 * the block and item keys.
	 */
	private final class_7157 access;

	public FiltersArgumentType(class_7157 access) {
		this.access = access;
	}

	public static FiltersArgumentType filters(class_7157 access) {
		return new FiltersArgumentType(access);
	}

	public static Filters getFilters(CommandContext<class_2168> ctx, String name) {
		return ctx.getArgument(name, Filters.class);
	}

	public record LocationFilter(class_2267 pos, double distance) {

	}

	public record Filters(
			List<class_2960> dimensions,
			List<class_2247> blocks,
			List<class_2290> items,
			List<class_2300> players,
			List<LocationFilter> locations,
			boolean unique,
			int limit
	) {

	}

	/**
	 * The loop only stops once no characters remain, so any text it cannot read as a key or value
	 * throws instead of being left over. With no keys the result has empty lists, unique false and
	 * limit Integer.MAX_VALUE.
	 */
	@Override
	public Filters parse(StringReader reader) throws CommandSyntaxException {
		List<class_2960> dimensions = new ArrayList<>();
		List<class_2247> blocks = new ArrayList<>();
		List<class_2290> items = new ArrayList<>();
		List<class_2300> players = new ArrayList<>();
		List<LocationFilter> locations = new ArrayList<>();
		boolean unique = false;
		int limit = Integer.MAX_VALUE;

		while (reader.canRead()) {
			reader.skipWhitespace();
			if (!reader.canRead()) {
				break;
			}

			// An unlisted word reaches the default branch, whose error quotes it, e.g. "Unknown
			// filter key: biome".
			String key = reader.readUnquotedString();
			switch (key) {
				case "dimension" -> {
					// Checking for input after the whitespace makes a key at the very end report
					// EXPECTED_VALUE rather than an error from the value parser.
					reader.skipWhitespace();
					if (!reader.canRead()) {
						throw EXPECTED_VALUE.createWithContext(reader);
					}
					class_2960 dimension = class_2181.method_9288().method_9287(reader);
					dimensions.add(dimension);
				}
				case "block" -> {
					reader.skipWhitespace();
					if (!reader.canRead()) {
						throw EXPECTED_VALUE.createWithContext(reader);
					}
					class_2247 state = class_2257.method_9653(access).method_9654(reader);
					blocks.add(state);
				}
				case "item" -> {
					reader.skipWhitespace();
					if (!reader.canRead()) {
						throw EXPECTED_VALUE.createWithContext(reader);
					}
					class_2290 state = class_2287.method_9776(access).method_9778(reader);
					items.add(state);
				}
				case "player" -> {
					reader.skipWhitespace();
					if (!reader.canRead()) {
						throw EXPECTED_VALUE.createWithContext(reader);
					}
					class_2300 player = class_2186.method_9308().parse(reader);
					players.add(player);
				}
				case "location" -> {
					reader.skipWhitespace();
					if (!reader.canRead()) {
						throw EXPECTED_VALUE.createWithContext(reader);
					}
					// A location filter needs both a position and a distance; a distance of 0
					// passes, -0.5 throws NEGATIVE_DISTANCE.
					class_2267 pos = class_2277.method_9737().method_9738(reader);
					reader.skipWhitespace();
					double dist = reader.readDouble();
					if (dist < 0.0) {
						throw NEGATIVE_DISTANCE.createWithContext(reader);
					}
					locations.add(new LocationFilter(pos, dist));
				}
				case "unique" -> unique = true;
				case "limit" -> {
					reader.skipWhitespace();
					if (!reader.canRead()) {
						throw EXPECTED_VALUE.createWithContext(reader);
					}
					// Unlike the list keys, a later limit replaces an earlier one, so "limit 5
					// limit 20" keeps 20; 0 and negatives throw INVALID_LIMIT.
					limit = reader.readInt();
					if (limit <= 0) {
						throw INVALID_LIMIT.createWithContext(reader);
					}
				}
				default -> throw UNKNOWN_KEY.createWithContext(reader, key);
			}
		}

		// The copies make the record's lists unmodifiable.
		return new Filters(
				List.copyOf(dimensions),
				List.copyOf(blocks),
				List.copyOf(items),
				List.copyOf(players),
				List.copyOf(locations),
				unique,
				limit
		);
	}

	public <S> CompletableFuture<Suggestions> listSuggestions(
			CommandContext<S> context,
			SuggestionsBuilder builder) {

		String remaining = builder.getRemaining();
		// Only the token after the last space is completed: remaining "block minecraft:st" gives
		// tokenRelStart 6, tokens ["block"] and Kind BLOCK. With no space the index is 0, there
		// are no tokens and keys are offered.
		int tokenRelStart = remaining.lastIndexOf(' ') + 1;
		String completedPart = remaining.substring(0, tokenRelStart);

		List<String> tokens = tokenize(completedPart);
		Expect expect = computeExpect(tokens);

		// Starting the builder at the current token keeps suggestions from overwriting the filters
		// already typed.
		SuggestionsBuilder offset = builder.createOffset(builder.getStart() + tokenRelStart);

		return switch (expect.kind) {
			case KEY, UNIQUE -> class_2172.method_9265(KEYS, offset);
			case DIMENSION -> class_2181.method_9288().listSuggestions(context, offset);
			case BLOCK -> class_2257.method_9653(access).listSuggestions(context, offset);
			case ITEM -> class_2287.method_9776(access).listSuggestions(context, offset);
			case PLAYER -> class_2186.method_9308().listSuggestions(context, offset);
			case LOCATION -> suggestLocation(context, offset, expect.locationNext);
			// 2147483647 is Integer.MAX_VALUE, the limit parse uses when none is given.
			case LIMIT -> class_2172.method_9265(List.of("2147483647", "10", "100"), offset);
		};
	}

	public enum Kind {
		KEY,
		DIMENSION,
		BLOCK,
		ITEM,
		PLAYER,
		LOCATION,
		LIMIT,
		UNIQUE
	}

	/**
	 * locationNext gives which location value is being typed, 0 to 3; other kinds carry -1.
	 */
	private record Expect(Kind kind, int locationNext) {

		static Expect key() {
			return new Expect(Kind.KEY, -1);
		}

		static Expect of(Kind k, int next) {
			return new Expect(k, next);
		}

	}

	/**
	 * remainingValues counts value tokens still owed to the current key, and a token is only taken
	 * as a key when that count is zero. A location owes four tokens, three for the position plus
	 * the distance. Trace: ["location","1","2"] sets 4, then 3, then 2, giving LOCATION with next
	 * 4 - 2 = 2.
	 */
	private static Expect computeExpect(List<String> tokens) {
		String awaiting = null;
		int remainingValues = 0;

		for (String t : tokens) {
			if (remainingValues == 0) {
				// Skipping a stray word lets completion pick up again at the next key instead of
				// failing.
				if (!KEYS.contains(t)) {
					awaiting = null;
					continue;
				}
				awaiting = t;
				remainingValues = switch (t) {
					case "unique" -> 0;
					case "location" -> 4;
					default -> 1;
				};
			} else {
				remainingValues--;
			}
		}

		if (remainingValues == 0 || awaiting == null) {
			return Expect.key();
		}

		return switch (awaiting) {
			case "dimension" -> Expect.of(Kind.DIMENSION, -1);
			case "block" -> Expect.of(Kind.BLOCK, -1);
			case "item" -> Expect.of(Kind.ITEM, -1);
			case "player" -> Expect.of(Kind.PLAYER, -1);
			case "location" -> Expect.of(Kind.LOCATION, 4 - remainingValues);
			case "limit" -> Expect.of(Kind.LIMIT, -1);
			case "unique" -> Expect.of(Kind.UNIQUE, -1);
			default -> Expect.key();
		};
	}

	private static <S> CompletableFuture<Suggestions> suggestLocation(
			CommandContext<S> context,
			SuggestionsBuilder b,
			int next) {

		// Index 0 gets the class_2277 suggestions and index 3 sample distances; indexes 1 and 2
		// get none.
		if (next == 0) {
			return class_2277.method_9737().listSuggestions(context, b);
		}

		if (next == 3) {
			return class_2172.method_9265(List.of("distance", "8", "16", "32", "64"), b);
		}

		return Suggestions.empty();
	}

	@Override
	public Collection<String> getExamples() {
		return new ArrayList<>();
	}

	/**
	 * Lets a command that declares its argument as a plain string still get Filters, by parsing
	 * that string's text with a new parser bound to the given access.
	 */
	public static Filters parseFromGreedy(CommandContext<class_2168> ctx, String name, class_7157 access) throws CommandSyntaxException {
		String raw = StringArgumentType.getString(ctx, name);
		FiltersArgumentType parser = new FiltersArgumentType(access);
		StringReader reader = new StringReader(raw);
		Filters filters = parser.parse(reader);
		reader.skipWhitespace();
		if (reader.canRead()) {
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
		}
		return filters;
	}

	/**
	 * Trimming and splitting on runs of whitespace means double spaces make no empty tokens, and
	 * blank input gives an empty list.
	 */
	private static List<String> tokenize(String s) {
		String trimmed = s.trim();
		if (trimmed.isEmpty()) {
			return List.of();
		}
		return Arrays.asList(trimmed.split("\\s+"));
	}

}
