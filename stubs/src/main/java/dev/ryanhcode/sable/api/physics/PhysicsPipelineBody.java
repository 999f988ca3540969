/*
 * Stand-in for Sable's physics body (dev.ryanhcode.sable.api.physics.PhysicsPipelineBody): not the product. Sub-levels
 * are the bodies.
 */
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
}
