import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the traffic server at traffic.example, which cannot be had here. The phone reaches
 * it as its HTTP proxy, so GET /trafficm.php may come with the absolute URL; it answers with the
 * bytes of the data file, read afresh at each request. Other paths get 404.
 * Start: java stubs/TrafficServer.java PORT FILE
 */
public class TrafficServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			byte body[] = new byte[0];
			int status = 404;
			if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/trafficm.php")) {
				body = Files.readAllBytes(Paths.get(args[1]));
				status = 200;
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
