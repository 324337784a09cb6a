/*
 * Stand-in for the network device, not the device itself: it answers the device's CGI program
 * /cgi-bin/<Label>?policy=...&sip=...&dip=... with the three lines that RTAppletPolicy.get_data() reads
 * (the cumulative bytes and packets counters, grown since its start at the given rates per second; the time
 * in milliseconds; the function type), and serves every other path as a file from the current folder, so the JNLP and
 * the jar come from the same host and port as the answers.
 *
 * java stubs/RealtimePolicyDevice.java <port> <bytes per second> <packets per second> <type>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RealtimePolicyDevice {

	public static void main(String[] args) throws IOException {
		long bytesRate = Long.parseLong(args[1]), packetsRate = Long.parseLong(args[2]);
		String type = args[3];
		long started = System.currentTimeMillis();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/cgi-bin/", exchange -> {
			long now = System.currentTimeMillis();
			long elapsed = now - started;
			answer(exchange, 200, (bytesRate * elapsed / 1000 + " " + packetsRate * elapsed / 1000 + "\n"
				+ now + "\n" + type + "\n").getBytes(StandardCharsets.US_ASCII));
		});
		server.createContext("/", exchange -> {
			Path file = Path.of(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				answer(exchange, 200, Files.readAllBytes(file));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		});
		server.start();
		System.out.println("device stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
