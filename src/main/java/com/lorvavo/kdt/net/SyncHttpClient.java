/*
 * Wraps Apache HttpClient for blocking GET and POST calls. Each instance builds its own
 * DefaultHttpClient with the timeouts below, and the caller is responsible for reading and
 * consuming the returned entity.
 */
package com.lorvavo.kdt.net;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 同步的http客户端,在调用线程上执行请求。返回的应答实体由调用者读取。
 */
@SuppressWarnings("deprecation")
public class SyncHttpClient {

	/**
	 * 10 s to connect and 20 s of silence while reading; going past either ends the call with an
	 * IOException.
	 */
	public static final int CONNECT_TIMEOUT = 10 * 1000;
	public static final int SOCKET_TIMEOUT = 20 * 1000;

	private DefaultHttpClient client;

	public SyncHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		client = new DefaultHttpClient(params);
	}

	/**
	 * Runs on the calling thread, so it must not be called from Android's main thread.
	 */
	public HttpResponse get(String url) throws IOException {
		return client.execute(new HttpGet(url));
	}

	public HttpResponse post(String url, HttpEntity entity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return client.execute(post);
	}
}
