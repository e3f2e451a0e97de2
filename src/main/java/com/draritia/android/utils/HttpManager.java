/*
 * Keeps one shared pooled client in a static field: initialize builds it once, shutdown closes it
 * and sets it to null, and getClient returns whatever is current, so callers get null between a
 * shutdown and the next initialize. All four methods synchronize on the class, so getClient waits
 * for a build or close in progress.
 */
package com.draritia.android.utils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import java.io.IOException;

/**
 * The one HTTP client of the application, shut while the activity is stopped. When the JVM names
 * a proxy (http.proxyHost, http.proxyPort), every request, http or https, goes to it in plain
 * form.
 */
public class HttpManager {

	/**
	 * Milliseconds, used for both the connect and the socket timeout.
	 */
	private static final int TIMEOUT = 20000;
	private static CloseableHttpClient client;

	public static synchronized void initialize() {
		if (client != null) {
			return;
		}
		HttpClientBuilder builder = HttpClientBuilder.create()
				.setMaxConnTotal(20)
				.setMaxConnPerRoute(10)
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
		String proxyHost = System.getProperty("http.proxyHost");
		if (!StringUtils.isEmpty(proxyHost)) {
			// Integer.getInteger falls back to 80 when http.proxyPort is missing or not a number.
			final HttpHost proxy = new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", 80));
			builder.setRoutePlanner((target, request, context) -> new HttpRoute(target, null, proxy, false));
		}
		client = builder.build();
	}

	public static synchronized void shutdown() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				Logger.debug("HTTP", "Closing client: " + e.getMessage());
			}
			client = null;
		}
	}

	public static synchronized boolean isShut() {
		return client == null;
	}

	public static synchronized HttpClient getClient() {
		return client;
	}
}
