/*
 * Stand-in for Sable's read-only bounding box (dev.ryanhcode.sable.companion.math.BoundingBox3dc): not the product.
 */
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3dc(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
}
