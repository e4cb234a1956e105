/*
 * Stand-in for the platform's ServerInfo: the named extensions of this server. Not the
 * platform's code.
 */
package net.syralia.dp.apicomp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.syralia.dp.api.Extension;

public class ServerInfo {
	private static final ServerInfo instance = new ServerInfo();
	private final Map<String, Extension> extensions = new ConcurrentHashMap<String, Extension>();

	public static ServerInfo getInstance() {
		return instance;
	}

	public void registerExtension(String name, Extension extension) {
		extensions.put(name, extension);
	}

	/** The extension registered under name, or null. */
	public Extension getExtension(String name) {
		return extensions.get(name);
	}
}
