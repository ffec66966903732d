/*
 * Helpers shared by both IPC test classes. Events turns listener callbacks into a queue that a
 * test can wait on. script and output write a shell script that records its arguments and
 * LD_LIBRARY_PATH, then read that record back.
 */
package com.quararex.app.comm;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A listener that queues its events, and a script that records how it was started. */
public class IpcTestSupport {
	public static class Events implements AppEventListener {
		private final BlockingQueue<AppEvent> queue = new LinkedBlockingQueue<AppEvent>();

		@Override
		public void do_recvmsg(AppEvent msg) {
			queue.add(msg);
		}

		public AppEvent next() throws InterruptedException {
			// Waits up to five seconds, then fails the test with a message instead of blocking
			// forever.
			AppEvent event = queue.poll(5, TimeUnit.SECONDS);
			assertNotNull("no event arrived", event);
			return event;
		}
	}

	public static File script(File dir, String name) throws Exception {
		File script = new File(dir, name);
		// Writes to a .tmp file and then renames it to .out, so output never reads a half-written
		// record.
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$* LD_LIBRARY_PATH=$LD_LIBRARY_PATH\" > \"$0.tmp\""
				+ " && mv \"$0.tmp\" \"$0.out\"\n").getBytes(StandardCharsets.UTF_8));
		script.setExecutable(true);
		return script;
	}

	public static String output(File script) throws Exception {
		File out = new File(script.getPath() + ".out");
		// Allows up to 200 waits of 50 ms, about ten seconds, for the launched script to finish.
		// If it never does, readAllBytes throws.
		for (int i = 0; i < 200 && !out.exists(); i++) {
			Thread.sleep(50);
		}
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
		// Deleting the record lets the same script be launched and checked again.
		out.delete();
		return text;
	}
}
