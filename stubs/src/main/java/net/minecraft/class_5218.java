/*
 * Stand-in for Minecraft's WorldSavePath (intermediary class_5218): not the product. A path within the world directory.
 */
package net.minecraft;

public final class class_5218 {
	public static final class_5218 field_24188 = new class_5218(".");

	final String relativePath;

	private class_5218(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getRelativePath() {
		return relativePath;
	}
}
