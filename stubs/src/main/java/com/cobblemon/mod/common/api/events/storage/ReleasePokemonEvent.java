/*
 * Stand-in for Cobblemon's ReleasePokemonEvent: not the product. Post: a player released a Pokemon.
 */
package com.cobblemon.mod.common.api.events.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.class_3222;

public interface ReleasePokemonEvent {
	record Post(class_3222 getPlayer, Pokemon getPokemon) implements ReleasePokemonEvent {
	}
}
