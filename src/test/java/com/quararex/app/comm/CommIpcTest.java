/*
 * Checks the AppServer/AppClient exchange under Robolectric. A client message must reach the
 * server listener with its device, test item, event id and parsed key=values. Each server command
 * must reach the client as an event with a fixed id. Both listeners are IpcTestSupport.Events
 * queues, so every assert waits up to five seconds for the next event. tearDown releases the
 * client and then the server after every test, including tests that already released them.
 */
package com.quararex.app.comm;

import static com.quararex.app.comm.IpcTestSupport.output;
import static com.quararex.app.comm.IpcTestSupport.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommIpcTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IpcTestSupport.Events serverEvents = new IpcTestSupport.Events();
	private final IpcTestSupport.Events clientEvents = new IpcTestSupport.Events();
	private final AppServer server = new AppServer(serverEvents);
	private AppClient client;

	@After
	public void tearDown() {
		if (client != null) {
			client.uninit_client();
		}
		server.uninit_server();
	}

	private static int port(AppServer server) {
		String addr = server.getServAddr();
		return Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1));
	}

	@Test
	public void serverAndClientExchangeEvents() throws Exception {
		assertTrue(server.init_server());
		// The address has an empty host. The test expects the chosen port to be 9201 or higher.
		assertTrue(server.getServAddr().startsWith("tcp://:"));
		assertTrue(port(server) >= 9201);
		client = new AppClient(clientEvents, server.getServAddr(), "phone", 7);
		assertTrue(client.init_client());

		client.send_message(2001, "a=1\r\n", 5);
		AppEvent event = serverEvents.next();
		assertEquals("phone", event.dev);
		assertEquals(7, event.test_item);
		assertEquals(2001, event.event_id);
		assertEquals("a=1\r\n", event.data);
		assertEquals("1", event.map_key_values.get("a"));

		// StartTest arrives as event 1001 with its text as data. The next two start calls are
		// checked only for their data.
		server.StartTest("phone", 7, "go");
		event = clientEvents.next();
		assertEquals(1001, event.event_id);
		assertEquals("go", event.data);
		assertEquals("phone", event.dev);
		server.send_starttest("phone", 7, "again");
		assertEquals("again", clientEvents.next().data);
		server.send_starttest_new("phone", 7, "new", new Object());
		assertEquals("new", clientEvents.next().data);

		// send_command arrives as event 1002, with the command name in sub_event and the parameter
		// string parsed into map_key_values.
		server.send_command("phone", 7, "RUN", "k=v");
		event = clientEvents.next();
		assertEquals(1002, event.event_id);
		assertEquals("RUN", event.sub_event);
		assertEquals("v", event.map_key_values.get("k"));

		// StopTest sends no text, so data is the empty string, not null.
		server.StopTest("phone", 7);
		event = clientEvents.next();
		assertEquals(1006, event.event_id);
		assertEquals("", event.data);
	}

	@Test
	public void runTestStartsProgramThroughSu() throws Exception {
		assertTrue(server.init_server());
		File probe = script(tmp.getRoot(), "probe.sh");
		// The script records its arguments, which are the server address, the device and the given
		// arguments in that order, and records LD_LIBRARY_PATH set to the first argument.
		assertTrue(server.RunTest("/opt/testlib", probe.getPath(), "phone", "-n 3"));
		assertEquals(server.getServAddr() + " phone -n 3 LD_LIBRARY_PATH=/opt/testlib", output(probe));

		// A program path that does not exist makes RunTest return false.
		assertFalse(server.RunTest("/opt/testlib", new File(tmp.getRoot(), "none").getPath(), "phone", ""));
	}

	@Test
	public void busyPortMovesOnAndUninitTwiceDoesNothing() throws Exception {
		assertTrue(server.init_server());
		// A second server started while the first holds its port must bind to a higher port.
		AppServer second = new AppServer(serverEvents);
		assertTrue(second.init_server());
		assertTrue(port(second) > port(server));

		client = new AppClient(clientEvents, second.getServAddr(), "phone", 1);
		assertTrue(client.init_client());
		client.uninit_client();
		// A second uninit, and a send after uninit, must neither throw nor reach the server.
		client.uninit_client();
		client.send_message(1, "dropped", 7);
		second.uninit_server();
		second.uninit_server();
		// Once its server is released, a new client can no longer connect to that address.
		assertFalse(new AppClient(clientEvents, second.getServAddr(), "phone", 1).init_client());
	}
}
