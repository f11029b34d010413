/*
 * Turns an in-app link URL into a command: the URI host becomes the command name, and query pairs
 * of the form key=value become a parameter map. A null result means the URL was empty, could not
 * be parsed, or had no host. Parameters stay null when no usable pair is found.
 */
package com.valdedex.emitter.richpush;

import android.text.TextUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * @brief R1Command is used to parse incoming commands from InApp links
 */
public class R1Command {

	private String commandName;
	private HashMap<String, String> parameters;

	static public R1Command parse(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		R1Command r1Command = new R1Command();
		URI uri = null;
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
		String commandName = uri.getHost();
		if (TextUtils.isEmpty(commandName)) {
			return null;
		}
		r1Command.setCommandName(commandName);

		String query = uri.getQuery();
		if (!TextUtils.isEmpty(query)) {
			String[] parts = query.split("&");
			HashMap<String, String> params = null;
			for (String p : parts) {
				int idx = p.indexOf("=");
				// Requiring idx > 0 skips pairs with no '=' and pairs with an empty key such as
				// "=x".
				if (idx > 0) {
					if (params == null) {
						params = new HashMap<String, String>();
					}
					String key = p.substring(0, idx);
					try {
						// Only the value is URL-decoded as UTF-8, not the key. A later duplicate
						// key overwrites an earlier one, and a pair that fails to decode is logged
						// and dropped.
						String value = URLDecoder.decode(p.substring(idx + 1), "UTF-8");
						params.put(key, value);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			if (params != null) {
				r1Command.setParameters(params);
			}

		}
		return r1Command;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.parameters = parameters;
	}
}
