/*
 * Starts an in-process HTTP server that answers every path with the file of that name under
 * stubs/feeds, relative to the working directory.
 */
package com.rallemex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Serves stubs/feeds on 127.0.0.1 for tests, as the README's stub server does for a run.
 */
class FeedServer {
	static HttpServer start() throws IOException {
		// Port 0 lets the system pick a free port. address reads the chosen port back, so tests
		// build their feed URLs from it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get("stubs/feeds", exchange.getRequestURI().getPath()));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String address(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
