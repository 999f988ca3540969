/*
 * Stand-in for AE2's IActionHost: not the product. A machine that acts on a network through its node.
 */
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

public interface IActionHost {
	IGridNode getActionableNode();
}
