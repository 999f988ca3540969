/*
 * Stand-in for AE2's IActionSource: not the product. Who starts a storage call: a player or a machine.
 */
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.class_1657;

public interface IActionSource {
	Optional<class_1657> player();

	Optional<IActionHost> machine();

	static IActionSource ofPlayer(class_1657 player) {
		return new IActionSource() {
			public Optional<class_1657> player() {
				return Optional.of(player);
			}

			public Optional<IActionHost> machine() {
				return Optional.empty();
			}
		};
	}
}
