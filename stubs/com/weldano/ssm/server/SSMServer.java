/*
 * STAND-IN for the SSM management server, which these machines lack. It is not that server: a
 * JDK HttpServer on 127.0.0.1, its port chosen at start, that answers
 * /agent/getSSMDownloadUrl.do with {"result":0,"url":<address of the APK it serves>}, the address
 * built from the request it got, and serves that APK file at /ssm.apk.
 */
package com.weldano.ssm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SSMServer {
	private final HttpServer server;

	/** Starts serving apk on a free port of 127.0.0.1. */
	public SSMServer(Path apk) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/agent/getSSMDownloadUrl.do", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ssm.apk";
			send(exchange, ("{\"result\":0,\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/ssm.apk", exchange -> send(exchange, Files.readAllBytes(apk)));
		server.start();
	}

	/** http://127.0.0.1:port */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
