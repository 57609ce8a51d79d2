/*
 * Stand-in for the Lansavel payment server, which can't be had here: a plain JDK HTTP server whose
 * /verify answers whether a Google Play purchase's signature over originalJson holds (SHA1withRSA)
 * for the app's public key.
 * Start: java -cp target/classes com.lansavel.network.PaymentServerStub PORT BASE64_PUBLIC_KEY
 */
package com.lansavel.network;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class PaymentServerStub {
	public static HttpServer start(int port, String base64PublicKey) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/verify", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			boolean verified;
			try {
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initVerify(key);
				signature.update(form.get("originalJson").getBytes(StandardCharsets.UTF_8));
				verified = signature.verify(Base64.getDecoder().decode(form.get("signature")));
			} catch (Exception e) {
				verified = false;
			}
			byte[] body = ("{\"verified\":" + verified + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Payment server stand-in on http://127.0.0.1:" + args[0] + "/verify");
	}
}
