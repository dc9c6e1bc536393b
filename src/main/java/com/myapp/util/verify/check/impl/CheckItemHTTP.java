package com.myapp.util.verify.check.impl;

import com.myapp.util.verify.check.CheckItem;
import com.myapp.util.verify.model.ItemType;

import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class CheckItemHTTP extends CheckItem {

	private final long timeout;

	public CheckItemHTTP(String id, ItemType type, String url, long timeout) {
		super(id, type, url);
		this.timeout = timeout;
	}

	@Override
	public void check() throws Exception {

		// TODO: proxy support, other http details
		String url = getUrl();
		HttpClientBuilder hcb = HttpClients.custom();
		hcb.disableAuthCaching();
		// As in CheckItemSocket: a server that never answers fails the read past twice the timeout.
		hcb.setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout((int) (2 * timeout)).build());

		HttpGet get = new HttpGet(url);
		try (CloseableHttpClient httpClient = hcb.build()) {
			CloseableHttpResponse response = httpClient.execute(get);

			StatusLine status = response.getStatusLine();
			// TODO: check for other status codes and log/parse/interpret
			if (status == null || status.getStatusCode() != 200) {
				throw new RuntimeException("Received status code " + status + " from " + url);
			}

		} finally {
			// This runs after the client is closed, whether or not the request threw.
			get.releaseConnection();
		}
	}

}
