package com.myapp.util.verify.check;

import com.myapp.util.verify.model.Health;
import com.myapp.util.verify.model.ItemType;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * represents one "thing" that can be tested on correct connection, existence
 * of headers, status codes...
 * This class must be extended to define specific ways to connect (socket, http, ...)
 */
public abstract class CheckItem implements Serializable {

	private final String id;
	private final ItemType type;
	private final String url;
	private String description; // for a longer, human readable description
	private Health healthStatus;
	protected final Logger log = Logger.getLogger(this.getClass());

	/**
	 * Subclasses report failure by throwing from check(). The Verifier treats a normal return as
	 * success.
	 */
	public CheckItem(String id, ItemType type, String url) {
		this.id = id;
		this.type = type;
		this.url = url;
	}

	/**
	 * Call only after a status is attached to every item. getHealthStatus() returns null before
	 * that, and the loop fails on it.
	 */
	public static int countErrors(List<CheckItem> itemsToCheck) {
		int result = 0;
		for (CheckItem checkItem : itemsToCheck) {
			if (!checkItem.getHealthStatus().isSuccess()) {
				result++;
			}
		}
		return result;
	}

	public static int countSuccesses(List<CheckItem> itemsToCheck) {
		int result = 0;
		for (CheckItem checkItem : itemsToCheck) {
			if (checkItem.getHealthStatus().isSuccess()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Open a connection to this URL and determine, if we get something back.
	 * Implement this according to actual use case: connection to a web server
	 * running on port, FTP server, etc.
	 * e.g. in case of HTTP, we need to check "HTTP 200" and other status codes...
	 */
	public abstract void check() throws Exception;

	// getters and setters ---------------
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public ItemType getType() {
		return type;
	}

	/**
	 * Only called from what is ultimately the {@link Verifier}
	 * @param status
	 */
	void setHealthStatus(Health status) {
		// A status can be set only once per instance. Verifying the same item objects a second
		// time throws here, so each run needs fresh items.
		if(healthStatus != null) {
			throw new IllegalStateException("mutable!");
		}
		this.healthStatus = status;
	}

	public Health getHealthStatus() {
		return healthStatus;
	}

	// toString ------
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CheckItem [");
		if (id != null) {
			builder.append("id=");
			builder.append(id);
			builder.append(", ");
		}
		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		if (healthStatus != null) {
			builder.append("status=");
			builder.append(healthStatus);
		}
		builder.append("]");
		return builder.toString();
	}
}
