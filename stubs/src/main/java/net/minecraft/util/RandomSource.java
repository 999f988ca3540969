// Stand-in for the game's random source (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	/** create */
	static RandomSource m_216335_(long seed) {
		Random random = new Random(seed);
		return new RandomSource() {
			@Override
			public void m_188584_(long next) {
				random.setSeed(next);
			}

			@Override
			public int nextInt(int bound) {
				return random.nextInt(bound);
			}
		};
	}

	/** setSeed */
	void m_188584_(long seed);

	int nextInt(int bound);
}
