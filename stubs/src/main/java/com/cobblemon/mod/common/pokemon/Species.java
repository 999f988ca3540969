/*
 * Stand-in for Cobblemon's Species: not the product. A kind of Pokemon, by its id.
 */
package com.cobblemon.mod.common.pokemon;

import net.minecraft.class_2960;

public record Species(class_2960 getResourceIdentifier) {
}
