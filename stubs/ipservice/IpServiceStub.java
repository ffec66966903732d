/*
 * Stand-in for the two public IP lookup services that com.valvilin.common.IpSearcher asks over
 * plain HTTP (the URLs in its code), which can't be reached from these machines. It answers both
 * on 127.0.0.1, as an HTTP proxy: point the JVM's http.proxyHost and http.proxyPort at it and
 * IpSearcher's URLs stay as written. Addresses are looked up in ip_ranges.tsv beside this file;
 * one outside every range gets a 404.
 */
package ipservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class IpServiceStub {
	public static final String TABLE = "stubs/ipservice/ip_ranges.tsv";

	/** start, end, country, region, city, operator. */
	private final List<String[]> rows = new ArrayList<String[]>();
	private final AtomicInteger requests = new AtomicInteger();
	private final HttpServer server;

	/** Serves the table at TABLE, read from the project's root, on a free port of 127.0.0.1. */
	public static IpServiceStub start() throws IOException {
		return new IpServiceStub();
	}

	private IpServiceStub() throws IOException {
		for (String line : Files.readAllLines(Paths.get(TABLE), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				rows.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** How many requests it has answered. */
	public int requests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		URI uri = exchange.getRequestURI();
		boolean byQuery = uri.getPath().equals("/service/getIpInfo.php");
		String ip = byQuery ? queryValue(uri.getQuery(), "ip") : uri.getPath().substring(1);
		String[] row = find(ip);
		if (row == null) {
			reply(exchange, 404, "{\"code\":1,\"msg\":\"not found\"}");
		} else if (byQuery) {
			reply(exchange, 200, "{\"code\":0,\"data\":{\"ip\":" + quote(ip) + ",\"country\":" + quote(row[2])
					+ ",\"region\":" + quote(row[3]) + ",\"city\":" + quote(row[4]) + ",\"isp\":" + quote(row[5]) + "}}");
		} else {
			reply(exchange, 200, "[" + quote(row[2]) + "," + quote(row[3]) + "," + quote(row[4]) + ",\"\","
					+ quote(row[5]) + "]");
		}
	}

	private String[] find(String ip) {
		long value = toNumber(ip);
		for (String[] row : rows) {
			if (value >= 0 && toNumber(row[0]) <= value && value <= toNumber(row[1])) {
				return row;
			}
		}
		return null;
	}

	/** An IPv4 address as a number, or -1 when it is none. */
	private static long toNumber(String ip) {
		String[] parts = ip == null ? new String[0] : ip.split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		try {
			for (String part : parts) {
				int octet = Integer.parseInt(part);
				if (octet < 0 || octet > 255) {
					return -1;
				}
				value = value * 256 + octet;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return value;
	}

	private static String queryValue(String query, String key) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(key + "=")) {
				return pair.substring(key.length() + 1);
			}
		}
		return null;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
