/*
 * Holds an application's name, version and API key, all fixed at construction; getFullName joins
 * the name and the version's name with a space.
 */
package com.norvavo.android.common;

import com.norvavo.android.variant.Version;

public final class AppInfo {

	private String name;
	private Version version;
	private String apiKey;

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}

	public String getApiKey() {
		return apiKey;
	}

	public AppInfo(final String name, final Version version, final String apiKey) {
		this.name = name;
		this.version = version;
		this.apiKey = apiKey;
	}

	public String getFullName() {
		String res = name;
		// An empty version name returns the plain name with no trailing space.
		if (version.getName().length() > 0) {
			res += " " + version.getName();
		}
		return res;
	}

}
