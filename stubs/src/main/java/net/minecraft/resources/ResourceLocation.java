// Stand-in for the game's namespaced id (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.resources;

public class ResourceLocation {
	private final String namespace;
	private final String path;

	public ResourceLocation(String namespace, String path) {
		if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
			// The game throws ResourceLocationException here.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
		}
		this.namespace = namespace;
		this.path = path;
	}

	/** tryParse: "namespace:path" or a bare path in "minecraft"; null when either part is malformed. */
	public static ResourceLocation m_135820_(String text) {
		int colon = text.indexOf(':');
		try {
			return colon < 0 ? new ResourceLocation("minecraft", text) : new ResourceLocation(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceLocation id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
