/*
 * Subscribes to Cobblemon's capture, release and trade events through its reactive Observable API,
 * reached entirely by reflection. install resolves the classes, picks whichever trade event field
 * the loaded API has, and registers one Proxy listener per event. Each listener records events
 * through CaptureHooks.capture, or writes them directly to the evidence runtime for trade
 * participants not found online. Every listener has its own enabled flag. Unsubscribe runnables
 * reach the caller's cleanup list only after all three subscriptions succeed.
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.Evidence;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class CobblemonEvidence {
    public static void install(MinecraftServer server, List<Runnable> cleanup) {
        // Unsubscribe actions are collected locally, so a failure partway through can undo the
        // subscriptions already made.
        List<Runnable> installed = new ArrayList<>();
        try {
            ClassLoader loader = CobblemonEvidence.class.getClassLoader();
            String root = "com.cobblemon.mod.common.";
            Class<?> events = Class.forName(root + "api.events.CobblemonEvents", false, loader);
            Class<?> observable = Class.forName(root + "api.reactive.Observable", false, loader);
            Class<?> subscription = Class.forName(root + "api.reactive.ObservableSubscription", false, loader);
            Class<?> priority = Class.forName(root + "api.Priority", false, loader);
            Class<?> function = Class.forName("kotlin.jvm.functions.Function1", false, loader);
            Class<?> unit = Class.forName("kotlin.Unit", false, loader);
            Class<?> pokemon = Class.forName(root + "pokemon.Pokemon", false, loader);
            Class<?> species = Class.forName(root + "pokemon.Species", false, loader);
            // The Unit instance is what every callback returns.
            Object unitValue = unit.getField("INSTANCE").get(null), normal = priority.getField("NORMAL").get(null);
            Method subscribe = observable.getMethod("subscribe", priority, function), unsubscribe = observable.getMethod("unsubscribe", subscription);
            Method pokemonId = pokemon.getMethod("getUuid"), getSpecies = pokemon.getMethod("getSpecies"), speciesId = species.getMethod("getResourceIdentifier");
            String tradeEvent;
            // Prefers TRADE_COMPLETED. If neither field exists, the second getField throws into
            // the incompatible-API catch, and no Cobblemon event is subscribed.
            try { events.getField("TRADE_COMPLETED"); tradeEvent = "TRADE_COMPLETED"; }
            catch (NoSuchFieldException changedApi) { events.getField("TRADE_EVENT_POST"); tradeEvent = "TRADE_EVENT_POST"; }
            Map<String, String> classes = Map.of(
                    "POKEMON_CAPTURED", "api.events.pokemon.PokemonCapturedEvent",
                    "POKEMON_RELEASED_EVENT_POST", "api.events.storage.ReleasePokemonEvent$Post",
                    "TRADE_COMPLETED", "api.events.pokemon.TradeCompletedEvent",
                    "TRADE_EVENT_POST", "api.events.pokemon.TradeEvent$Post");
            for (String name : List.of("POKEMON_CAPTURED", "POKEMON_RELEASED_EVENT_POST", tradeEvent)) {
                Class<?> event = Class.forName(root + classes.get(name), false, loader);
                boolean trade = name.startsWith("TRADE_");
                // Trade events expose two participants and two pokemon, so each branch resolves
                // only the getters it uses and leaves the rest null.
                Method getPlayer = trade ? null : event.getMethod("getPlayer"), getPokemon = trade ? null : event.getMethod("getPokemon");
                Method participant1 = trade ? event.getMethod("getTradeParticipant1") : null;
                Method participant2 = trade ? event.getMethod("getTradeParticipant2") : null;
                Method pokemon1 = trade ? event.getMethod("getTradeParticipant1Pokemon") : null;
                Method pokemon2 = trade ? event.getMethod("getTradeParticipant2Pokemon") : null;
                Method participantId = trade ? Class.forName(root + "trade.TradeParticipant", false, loader).getMethod("getUuid") : null;
                Object bus = events.getField(name).get(null);
                // A one-element array lets the proxy lambda and the cleanup runnable share one
                // mutable flag per event.
                boolean[] enabled = {true};
                Object listener = Proxy.newProxyInstance(loader, new Class<?>[] { function }, (self, method, args) -> {
                    // equals, hashCode and toString are answered by identity instead of being
                    // forwarded, so the observable can compare and hash the listener without
                    // touching event code.
                    if (method.getDeclaringClass() == Object.class) return switch (method.getName()) { case "equals" -> self == args[0]; case "hashCode" -> System.identityHashCode(self); default -> "Logbook Cobblemon observer"; };
                    if (!enabled[0]) return unitValue;
                    // When method_18854() is false, the callback counts a rejection and returns
                    // without reading the event; the observer stays enabled.
                    if (!server.method_18854()) { CaptureHooks.rejected(server); OptionalIntegrations.coverage.put("cobblemon", "degraded: off-thread callback skipped"); return unitValue; }
                    // A failure disables only this event's observer, records it through
                    // CaptureHooks.failure, and marks coverage degraded for this event name.
                    try {
                        Object value = args[0];
                        if (trade) {
                            String one = String.valueOf(participantId.invoke(participant1.invoke(value))), two = String.valueOf(participantId.invoke(participant2.invoke(value)));
                            Object first = pokemon1.invoke(value), second = pokemon2.invoke(value);
                            // A fresh random UUID ties the two perspective records of one trade
                            // together.
                            String pair = UUID.randomUUID().toString();
                            Map<String, String> data = new LinkedHashMap<>();
                            data.put("trade_correlation", pair); data.put("participant_1", one); data.put("participant_2", two);
                            data.put("pokemon_1", String.valueOf(pokemonId.invoke(first))); data.put("pokemon_2", String.valueOf(pokemonId.invoke(second)));
                            data.put("species_1", String.valueOf(speciesId.invoke(getSpecies.invoke(first)))); data.put("species_2", String.valueOf(speciesId.invoke(getSpecies.invoke(second))));
                            data.put("evidence_limit", "Two participant-perspective records for one completed event; event pokemon fields are retained without guessing transfer direction");
                            for (String participant : List.of(one, two)) {
                                // Each participant gets a record with perspective set to their id.
                                // A player found by method_14602 is captured at their position;
                                // otherwise the record goes straight to the runtime with zero
                                // placeholder coordinates and logbook:unknown.
                                class_3222 player = server.method_3760().method_14602(UUID.fromString(participant));
                                var perspective = new LinkedHashMap<>(data); perspective.put("perspective", participant);
                                if (player != null) CaptureHooks.capture(player, "cobblemon.trade_participation", "completed", player.method_19538(), "cobblemon:trade", 1, "cobblemon:public_post_event", perspective);
                                else {
                                    var runtime = IServerProxy.of(server).getEvidence(); perspective.put("location_kind", "unavailable; coordinates are placeholders");
                                    if (runtime != null) runtime.capture(new Evidence.Capture(System.currentTimeMillis(), participant, "", "unknown", "cobblemon.trade_participation", "completed", "logbook:unknown", 0, 0, 0, "cobblemon:trade", 1, "cobblemon:public_post_event", perspective), false);
                                }
                            }
                        } else {
                            Object who = getPlayer.invoke(value), creature = getPokemon.invoke(value);
                            // Only a class_3222 belonging to this same server instance is
                            // recorded; any other event returns Unit with no accounting.
                            if (who instanceof class_3222 player && player.method_5682() == server) {
                                CaptureHooks.capture(player, name.equals("POKEMON_CAPTURED") ? "cobblemon.capture" : "cobblemon.release", "completed", player.method_19538(), String.valueOf(speciesId.invoke(getSpecies.invoke(creature))), 1, "cobblemon:public_post_event", Map.of("pokemon_id", String.valueOf(pokemonId.invoke(creature)), "location_kind", "player position at post event", "components", "Pokemon NBT, party and PC contents are not enumerated"));
                            }
                        }
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { enabled[0] = false; CaptureHooks.failure(server, "cobblemon." + name, e); OptionalIntegrations.coverage.put("cobblemon", "degraded: " + name + " disabled after failure"); }
                    return unitValue;
                });
                // The returned handle is what unsubscribe needs later.
                Object handle = subscribe.invoke(bus, normal, listener);
                // The flag is cleared before unsubscribing, so a callback arriving during or after
                // a failed unsubscribe records nothing.
                installed.add(() -> { enabled[0] = false; try { unsubscribe.invoke(bus, handle); } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { LoggerFactory.getLogger("Logbook").warn("Cobblemon observer cleanup failed", e); } });
            }
            // Reached only once every subscription succeeded; on an error above, both catches run
            // the collected runnables instead.
            cleanup.addAll(installed);
            OptionalIntegrations.coverage.put("cobblemon", "active public capture/release/" + tradeEvent + " events; bounded UUID/species context");
        } catch (ClassNotFoundException e) { installed.forEach(Runnable::run); OptionalIntegrations.coverage.put("cobblemon", "unavailable: mod/API absent"); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) { installed.forEach(Runnable::run); OptionalIntegrations.coverage.put("cobblemon", "disabled: incompatible public API"); LoggerFactory.getLogger("Logbook").warn("Cobblemon integration unavailable", e); }
    }
}
