/*
 * Stand-in for the maker's receipt server (its billing service is not rebuilt here). A small HTTP
 * server on 127.0.0.1 and a free port that reads each request's JSON and answers a status object
 * {code, name, message}. Every receipt is answered unpaid (not verified) unless the test that
 * started it calls setVerified(true). Point iap.server.<ENVIRONMENT> at url().
 */
package receiptserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReceiptServer {

	public static final int VERIFIED_CODE = 0;
	public static final int NOT_VERIFIED_CODE = 1;

	private final HttpServer server;
	private volatile boolean verified = false;

	private ReceiptServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public static ReceiptServer start() throws IOException {
		return new ReceiptServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int httpStatus = 200;
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			String receipt = request.optString("platform") + " receipt for " + request.optString("appId");
			JSONObject status = new JSONObject();
			status.put("code", verified ? VERIFIED_CODE : NOT_VERIFIED_CODE);
			status.put("name", verified ? "RECEIPT_VERIFIED" : "RECEIPT_NOT_VERIFIED");
			status.put("message", receipt + (verified ? " verified" : " not verified: unpaid"));
			body = status.toString();
		} catch (JSONException e) {
			httpStatus = 400;
			body = "request is not JSON";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(httpStatus, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
