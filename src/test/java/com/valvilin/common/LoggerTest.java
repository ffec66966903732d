/*
 * Checks Logger and LoggerUtils, two static file loggers that write one time-stamped line per call
 * to the opened file and to logcat, which ShadowLog captures here. Their state is static, so
 * tearDown closes both and turns output back on after every test. Without that, an open file or
 * output=false would carry into the next test. The tests also cover append versus truncate on
 * open, and the size limit that empties an oversized log.
 */
package com.valvilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Logger.close();
		LoggerUtils.close();
		Logger.output = true;
		LoggerUtils.output = true;
	}

	@Test
	public void loggerWritesStampedLinesToFileAndLogcat() {
		String path = new File(tmp.getRoot(), "logs/app.log").getPath();
		Logger.open(path);
		Logger.i("T", "info");
		Logger.d("T", "debug");
		Logger.w("T", "warn");
		Logger.e("T", "error");
		Logger.e("T", new IllegalStateException("boom"));
		Logger.close();

		String[] lines = FileUtil.File2String(path).split("\n");
		// Each line is the formatNowMs stamp, the level letter, the tag and the message, separated
		// by single spaces.
		assertTrue(lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I T info"));
		assertTrue(lines[1].endsWith(" D T debug"));
		assertTrue(lines[2].endsWith(" W T warn"));
		assertTrue(lines[3].endsWith(" E T error"));
		// A Throwable is written as its toString: the class name, a colon and the message.
		assertTrue(lines[4].endsWith(" E T java.lang.IllegalStateException: boom"));
		assertEquals("info", ShadowLog.getLogsForTag("T").get(0).msg);
	}

	@Test
	public void loggerUtilsWritesStampedLinesAndAppends() {
		String path = new File(tmp.getRoot(), "utils/app.log").getPath();
		LoggerUtils.open(path);
		LoggerUtils.Log_i("U", "one");
		LoggerUtils.Log_d("U", "two");
		LoggerUtils.close();
		// open(path, true) appends, so the file holds all four lines from both sessions.
		LoggerUtils.open(path, true);
		LoggerUtils.Log_e("U", "three");
		LoggerUtils.Log_w("U", "four");
		LoggerUtils.close();

		String[] lines = FileUtil.File2String(path).split("\n");
		assertEquals(4, lines.length);
		assertTrue(lines[0].endsWith(" I U one"));
		assertTrue(lines[3].endsWith(" W U four"));

		// open(path, false) truncates, leaving an empty file even though nothing was logged.
		LoggerUtils.open(path, false);
		LoggerUtils.close();
		assertEquals(0, FileUtil.FileSize(path));
	}

	@Test
	public void openTruncatesOnlyOverTheSizeLimit() throws Exception {
		File file = tmp.newFile("big.log");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// One byte over 1 MB.
			raf.setLength(1024 * 1024 + 1);
		}
		// The middle argument is a size limit in megabytes. A file of 1 MB + 1 byte is kept under
		// a limit of 2 and emptied under a limit of 1, even though append is true.
		Logger.open(file.getPath(), 2, true);
		Logger.close();
		assertEquals(1024 * 1024 + 1, file.length());

		Logger.open(file.getPath(), 1, true);
		Logger.close();
		assertEquals(0, file.length());

		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(1024 * 1024 * 10 + 1);
		}
		// The default limit is below 10 MB + 1 byte, so this file is emptied too. A small file
		// such as "kept\n" is appended to instead.
		Logger.open(file.getPath(), true);
		Logger.close();
		assertEquals(0, file.length());

		FileUtil.saveToFile("kept\n", file.getPath());
		Logger.open(file.getPath(), true);
		Logger.i("T", "added");
		Logger.close();
		assertTrue(FileUtil.File2String(file.getPath()).startsWith("kept\n"));
	}

	@Test
	public void outputFalseWritesNothing() {
		File file = new File(tmp.getRoot(), "silent.log");
		// With output false, open creates no file, and log calls reach neither the file nor
		// logcat.
		Logger.output = false;
		Logger.open(file.getPath());
		Logger.i("S", "hidden");
		assertFalse(file.exists());
		assertTrue(ShadowLog.getLogsForTag("S").isEmpty());

		LoggerUtils.output = false;
		LoggerUtils.open(file.getPath());
		LoggerUtils.Log_i("S", "hidden");
		assertFalse(file.exists());
		assertTrue(ShadowLog.getLogsForTag("S").isEmpty());
	}
}
