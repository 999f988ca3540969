/*
 * Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): not the product. The stand-in argument
 * types read the static registries, so it carries nothing.
 */
package net.minecraft;

public interface class_7157 {
}
