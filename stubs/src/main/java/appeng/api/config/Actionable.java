/*
 * Stand-in for AE2's Actionable: not the product. Whether a storage call is carried out or only simulated.
 */
package appeng.api.config;

public enum Actionable {
	MODULATE,
	SIMULATE
}
