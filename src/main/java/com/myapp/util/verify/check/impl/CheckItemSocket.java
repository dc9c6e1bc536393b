package com.myapp.util.verify.check.impl;

import com.myapp.util.verify.check.CheckItem;
import com.myapp.util.verify.model.ItemType;

import java.io.InputStream;
import java.net.Socket;

public class CheckItemSocket extends CheckItem {

	private final int port;
	private final long timeout;

	public CheckItemSocket(String id, ItemType type, String url, int port, long timeout) {
		super(id, type, url);
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public void check() throws Exception {

		// TODO: proxy support
		try (Socket socket = new Socket(getUrl(), port); InputStream inputStream = socket.getInputStream();) {
			// An interrupt does not end a blocked read. Past twice the timeout, which the Verifier
			// has reported by then, the read fails and the thread and socket are released.
			socket.setSoTimeout((int) (2 * timeout));

			// consume some bytes...
			long read = inputStream.skip(8);
			if (read < 1) {
				throw new RuntimeException("nothing was read from socket " + getUrl() + ":" + port + ".");
			} else {
				log.debug("Connection to socket '" + getUrl() + "' established.");
			}
		}
	}
}
