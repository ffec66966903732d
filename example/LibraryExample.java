/*
 * Drives the library end to end: an AppServer and an AppClient swap one message each way, the
 * Logger writes one line under the temp directory, and IpSearcher looks up an address. Both
 * listener lambdas only enqueue text, and main prints each reply by polling that queue. The server
 * must be initialised before the client is built, since the client takes the server's address. The
 * client is released before the server.
 */
import com.quararex.app.comm.AppClient;
import com.quararex.app.comm.AppServer;
import com.valvilin.common.IpSearcher;
import com.valvilin.common.Logger;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What a caller of this library writes: an IPC server and client that exchange a message each
 * way, a log file, and an IP address's place and operator.
 */
public class LibraryExample {
	public static void main(String[] args) throws Exception {
		// A LinkedBlockingQueue lets main wait, with a timeout, for each listener's text instead
		// of sleeping for a fixed time.
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		AppServer server = new AppServer(msg -> received.add("server got event " + msg.event_id
				+ " from " + msg.dev + ": " + msg.data.trim()));
		if (!server.init_server()) {
			System.out.println("no IPC server could start");
			return;
		}
		AppClient client = new AppClient(msg -> received.add("client got event " + msg.event_id
				+ ", sub_event " + msg.sub_event + ": " + msg.map_key_values), server.getServAddr(), "phone", 1);
		if (client.init_client()) {
			System.out.println("IPC server at " + server.getServAddr() + ", client connected");
			// 14 is the character count of "status=ready\r\n".
			client.send_message(2001, "status=ready\r\n", 14);
			// poll returns null after five seconds with no event, so a missing reply prints "null"
			// instead of hanging.
			System.out.println(received.poll(5, TimeUnit.SECONDS));
			server.send_command("phone", 1, "START", "duration=30");
			System.out.println(received.poll(5, TimeUnit.SECONDS));
			client.uninit_client();
		}
		// Runs whether or not the client connected, so the server is released in both cases.
		server.uninit_server();

		String log = new File(System.getProperty("java.io.tmpdir"), "library-example/example.log").getPath();
		Logger.open(log);
		Logger.i("Example", "IPC exchange done");
		Logger.close();
		System.out.println("log written to " + log);

		// The first argument, if any, replaces the default address.
		String ip = args.length > 0 ? args[0] : "192.0.2.10";
		IpSearcher.IPINFO info = IpSearcher.Search(ip);
		System.out.println(ip + " is in " + info.desc + " (oper_id " + info.oper_id + ")");
	}
}
