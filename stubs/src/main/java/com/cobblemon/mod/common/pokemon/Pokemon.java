/*
 * Stand-in for Cobblemon's Pokemon: not the product. One creature: its own id and its species.
 */
package com.cobblemon.mod.common.pokemon;

import java.util.UUID;

public record Pokemon(UUID getUuid, Species getSpecies) {
}
