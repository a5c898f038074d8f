/*
 * Checks how RequestManager, reached through DataManager, turns server answers into the listener's
 * code and data. A failed state gives code 0 with its reason phrase, an unreadable answer or a
 * stopped server still reaches the listener, and fields and the token arrive at the server as
 * sent.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.net.XMLResponse;

import kdtserver.KdtServer;

import org.junit.Test;

/** How RequestManager turns the server's answers, and its absence, into results. */
public class RequestRulesTest extends KdtTestCase {

	/**
	 * 1 stands for "no answer yet", because the answers seen here are -1 for success and 0 for
	 * failure; send resets it and waits for the listener to change it.
	 */
	private int resultCode = 1;
	private Object result;

	private final RequestManager.OnGetDataResult listener = new RequestManager.OnGetDataResult() {
		@Override
		public void onRequestResult(RequestToken token, int code, Object data) {
			resultCode = code;
			result = data;
		}
	};

	private void send(RequestToken token, Object... values) throws Exception {
		resultCode = 1;
		DataManager.getInstance().requestForResult(token, listener, token.makeRequestParam(values));
		await(() -> resultCode != 1);
	}

	@Test
	public void aFailedStateGivesItsReasonAndState49TheServersOwnPhrase() throws Exception {
		server.accounts.add("13800000003", "right");
		send(RequestToken.LOGIN, "13800000003", "wrong", "imei", "", "");
		assertEquals(0, resultCode);
		assertEquals(XMLResponse.getReasonPhrase(XMLResponse.WRONG_PASSWORD), result);
		// A refused login leaves DataManager without a token.
		assertEquals("", DataManager.getInstance().getToken());

		server.on("INSTALL_LOG", request -> KdtServer.Answer.fail(XMLResponse.SERVER_PHRASE, "服务器维护中"));
		send(RequestToken.INSTALL_LOG, "imei");
		assertEquals("服务器维护中", result);
		// An answer that names no charset is read as UTF-8.
		server.xmlType = "text/xml";
		send(RequestToken.INSTALL_LOG, "imei");
		assertEquals("服务器维护中", result);

		// An answer that can't be read still reaches the listener.
		server.on("COURIER_COMMENT", request -> new KdtServer.Answer());
		send(RequestToken.COURIER_COMMENT, "C1", 1, 20, "", "");
		assertEquals(0, resultCode);
		assertEquals("未知异常", result);
	}

	@Test
	public void fieldsReachTheServerAsTypedAndTheTokenApart() throws Exception {
		server.accounts.add("13800000004", "a<b&c>");
		send(RequestToken.LOGIN, "13800000004", "a<b&c>", "imei-1", "", "");
		assertEquals(-1, resultCode);
		// Characters special to XML arrive at the server exactly as typed.
		KdtServer.Request login = server.received.get(0);
		assertEquals("a<b&c>", login.get("PASSWORD"));
		assertEquals("imei-1", login.get("IMEI"));

		send(RequestToken.CHECK_UPDATE, DataManager.getInstance().getToken());
		KdtServer.Request check = server.received.get(1);
		assertEquals(DataManager.getInstance().getToken(), check.token);
		// The token travels apart from the fields, so a request whose only value is the token has
		// no fields.
		assertEquals(0, check.fields.size());
	}

	@Test
	public void noServerGivesTheNetworkReason() throws Exception {
		// With the server stopped the request fails, yet the listener still gets code 0 with the
		// network reason.
		server.stop();
		send(RequestToken.INSTALL_LOG, "imei");
		assertEquals(0, resultCode);
		assertEquals("未连接到网络", result);
	}
}
