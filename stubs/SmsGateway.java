// Stand-in for a web SMS gateway (no package serves one): an HTTP server on 127.0.0.1 that prints
// each request (method, path, Referer, data) and answers 200 with the reply text given at its start.
// Run by hand: java stubs/SmsGateway.java PORT "REPLY TEXT"
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class SmsGateway
{
	// every request as printed, oldest first
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	public static HttpServer start(int port, String reply) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange ->
		{
			String data = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ " Referer: " + exchange.getRequestHeaders().getFirst("Referer") + " Data: " + data;
			System.out.println(request);
			requests.add(request);

			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "OK");
		System.out.println("SMS gateway stand-in on http://127.0.0.1:" + args[0] + "/");
	}
}
