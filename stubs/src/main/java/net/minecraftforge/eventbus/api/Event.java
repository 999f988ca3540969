// Stand-in for Forge's event base (Forge 47, Minecraft 1.20.1): not part of the product.
package net.minecraftforge.eventbus.api;

public class Event {
}
