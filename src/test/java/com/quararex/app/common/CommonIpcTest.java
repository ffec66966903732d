/*
 * Repeats the exchange checks against this package's AppServer and AppClient. Here the client also
 * takes a platform number, and the server adds analysis commands and program launchers. connect
 * initialises the server first and then a client on its address. The tests send, wait on the
 * IpcTestSupport.Events queues and assert the decoded event. Launches are verified through scripts
 * that write their arguments and LD_LIBRARY_PATH to a file.
 */
package com.quararex.app.common;

import static com.quararex.app.comm.IpcTestSupport.output;
import static com.quararex.app.comm.IpcTestSupport.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import com.quararex.app.comm.AppEvent;
import com.quararex.app.comm.IpcTestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonIpcTest {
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

	/**
	 * platform is passed straight to AppClient. clientBranches expects platform 1 to log "load
	 * library 64 ok" under AppTransport.
	 */
	private void connect(int platform) {
		assertTrue(server.init_server());
		client = new AppClient(clientEvents, server.getServAddr(), "pad", 9, platform);
		assertTrue(client.init_client());
	}

	@Test
	public void serverAndClientExchangeEvents() throws Exception {
		connect(0);
		client.send_message(2002, "b=2\r\n", 5);
		AppEvent event = serverEvents.next();
		assertEquals("pad", event.dev);
		assertEquals(9, event.test_item);
		assertEquals(2002, event.event_id);
		assertEquals("2", event.map_key_values.get("b"));

		server.StartTest("pad", 9, "go");
		event = clientEvents.next();
		// The ids are written in hex: 0x3e9 is 1001, 0x3ea is 1002 and 0x3ee is 1006, the same ids
		// CommIpcTest checks.
		assertEquals(0x3e9, event.event_id);
		assertEquals("go", event.data);
		server.send_starttest("pad", 9, "again");
		assertEquals("again", clientEvents.next().data);
		// A null extra object must be accepted.
		server.send_starttest_new("pad", 9, "new", null);
		assertEquals("new", clientEvents.next().data);
		server.send_command("pad", 9, "RUN", "k=v");
		event = clientEvents.next();
		assertEquals(0x3ea, event.event_id);
		assertEquals("RUN", event.sub_event);
		assertEquals("v", event.map_key_values.get("k"));
		server.StopTest("pad", 9);
		assertEquals(0x3ee, clientEvents.next().event_id);
	}

	@Test
	public void analysisCommandsReachTheClient() throws Exception {
		connect(0);
		// The analysis commands take their event id from the caller, so each one is checked
		// against the id it was given.
		server.send_analysis_starttest("mode=1", "pad", 9, 3001);
		AppEvent event = clientEvents.next();
		assertEquals(3001, event.event_id);
		assertEquals("mode=1", event.data);

		// Sends sub_event SET_MPACTION_TYPE with the second argument, 3, as action_type. The first
		// argument is not checked.
		server.SetAppActionType(1, 3, "pad", 9, 3002);
		event = clientEvents.next();
		assertEquals(3002, event.event_id);
		assertEquals("SET_MPACTION_TYPE", event.sub_event);
		assertEquals("3", event.map_key_values.get("action_type"));

		// Only the sub_event and stop_analysis=1 are asserted here. The id 3003 is not.
		server.StopAnalysisData("pad", 9, 3003);
		event = clientEvents.next();
		assertEquals("STOP_ANALYSIS", event.sub_event);
		assertEquals("1", event.map_key_values.get("stop_analysis"));

		// StopAppAnalysis carries no payload: data is empty and data_len is 0.
		server.StopAppAnalysis("pad", 9, 3004);
		event = clientEvents.next();
		assertEquals(3004, event.event_id);
		assertEquals("", event.data);
		assertEquals(0, event.data_len);
	}

	@Test
	public void launchesTestPrograms() throws Exception {
		assertTrue(server.init_server());
		File client_exe = script(tmp.getRoot(), "client.sh");
		// Only the prefix is compared, because the LD_LIBRARY_PATH value that run_client sets is
		// not asserted.
		assertTrue(server.run_client(client_exe.getPath(), "pad", "a b"));
		assertTrue(output(client_exe).startsWith(server.getServAddr() + " pad a b LD_LIBRARY_PATH="));

		File test_exe = script(tmp.getRoot(), "test.sh");
		assertTrue(server.RunTest("/opt/testlib", test_exe.getPath(), "pad", "-n 3"));
		assertEquals(server.getServAddr() + " pad -n 3 LD_LIBRARY_PATH=/opt/testlib", output(test_exe));

		File analysis = script(tmp.getRoot(), "multipleappanalysis");
		// The directory is given with a trailing slash, and the program run is the file named
		// multipleappanalysis inside it, so the script must carry that name.
		assertTrue(server.RunAppAnalysis("/opt/analysislib", tmp.getRoot().getPath() + "/", "pad"));
		assertEquals(server.getServAddr() + " pad LD_LIBRARY_PATH=/opt/analysislib", output(analysis));

		assertFalse(server.RunTest("/opt/testlib", new File(tmp.getRoot(), "none").getPath(), "pad", ""));
	}

	@Test
	public void clientBranches() throws Exception {
		assertTrue(server.init_server());
		client = new AppClient(clientEvents, server.getServAddr(), "pad", 9, 0);
		// A send before init_client is dropped, so the next server event is "sent", not "dropped".
		client.send_message(1, "dropped", 7);
		assertTrue(client.init_client());
		client.send_message(2, "sent", 4);
		assertEquals("sent", serverEvents.next().data);
		// A second client is built but never initialised, and the first client must keep working.
		new AppClient(clientEvents, server.getServAddr(), "other", 9, 0);
		client.send_message(2, "still sent", 10);
		assertEquals("still sent", serverEvents.next().data);
		client.uninit_client();
		client.uninit_client();

		// Constructing with platform 1 alone, before init_client, must already produce the 64-bit
		// load log.
		client = new AppClient(clientEvents, server.getServAddr(), "pad64", 9, 1);
		assertTrue(ShadowLog.getLogsForTag("AppTransport").stream()
				.anyMatch(item -> item.msg.equals("load library 64 ok")));
		assertTrue(client.init_client());
		client.send_message(3, "from 64", 7);
		assertEquals("pad64", serverEvents.next().dev);
		// Releasing the server twice must not throw. tearDown then releases the client after the
		// server and calls uninit_server a third time.
		server.uninit_server();
		server.uninit_server();
	}
}
