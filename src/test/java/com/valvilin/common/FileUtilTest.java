/*
 * Exercises FileUtil in a per-test temporary folder: writing and reading text and bytes, reading a
 * missing file, listing and filtering, and the delete helpers. The expectations fix the edge
 * cases. saveToFile overwrites. A missing file reads as size 0, null bytes or "". Listing a
 * directory gives bare names, but listing a file gives its full path. The extension filters stay
 * in the top directory, while deleteAllFile removes files at every depth and keeps the
 * directories.
 */
package com.valvilin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void readsAndWritesFiles() {
		String file = path("a.txt");
		FileUtil.saveToFile("first", file);
		// The second save replaces "first", so the size is the 7 bytes of "hello\r\n".
		FileUtil.saveToFile("hello\r\n", file);
		assertTrue(FileUtil.FileExist(file));
		assertEquals(7, FileUtil.FileSize(file));
		assertEquals("hello\r\n", FileUtil.File2String(file));
		assertArrayEquals("hello\r\n".getBytes(), FileUtil.File2Byte(file));

		Context context = RuntimeEnvironment.getApplication();
		// saveToLocal writes into the app's private files directory, which getFileStreamPath
		// locates again.
		FileUtil.saveToLocal(context, "local", "b.txt");
		assertEquals("local", FileUtil.File2String(context.getFileStreamPath("b.txt").getPath()));
	}

	@Test
	public void missingFileReadsAsNothing() {
		String missing = path("missing.txt");
		assertFalse(FileUtil.FileExist(missing));
		assertEquals(0, FileUtil.FileSize(missing));
		assertNull(FileUtil.File2Byte(missing));
		assertEquals("", FileUtil.File2String(missing));
	}

	@Test
	public void deletesAndListsFiles() throws Exception {
		File dir = tmp.newFolder("d");
		File sub = new File(dir, "sub");
		sub.mkdir();
		for (String name : new String[] {"a.log", "b.txt", "c.log", "sub/d.log"}) {
			FileUtil.saveToFile("x", new File(dir, name).getPath());
		}

		// Listing a directory returns entry names, including subdirectories. The order is not
		// fixed, so both lists are sorted before comparing.
		String[] all = FileUtil.getAllFiles(dir.getPath());
		Arrays.sort(all);
		assertArrayEquals(new String[] {"a.log", "b.txt", "c.log", "sub"}, all);
		// getFiles matches on the name ending and does not descend into sub, so sub/d.log is
		// absent.
		String[] logs = FileUtil.getFiles(dir.getPath(), new String[] {".log"});
		Arrays.sort(logs);
		assertArrayEquals(new String[] {"a.log", "c.log"}, logs);

		// Deleting by extension only touches the top directory, so b.txt and sub/d.log survive.
		assertTrue(FileUtil.deleteFile(dir.getPath(), new String[] {".log"}));
		assertFalse(new File(dir, "a.log").exists());
		assertTrue(new File(dir, "b.txt").exists());
		assertTrue(new File(sub, "d.log").exists());

		String txt = new File(dir, "b.txt").getPath();
		assertTrue(FileUtil.deleteFile(txt));
		assertFalse(FileUtil.FileExist(txt));

		// deleteAllFile removes files at every depth but leaves the directories in place.
		FileUtil.deleteAllFile(dir.getPath());
		assertFalse(new File(sub, "d.log").exists());
		assertTrue(sub.isDirectory());
	}

	@Test
	public void fileDirectoryAndMissingPathBranches() throws Exception {
		File dir = tmp.newFolder("e");
		String file = path("e/x.log");
		FileUtil.saveToFile("x", file);
		String missing = path("none");

		// A file path yields a one-element array holding that full path, or an empty array if its
		// ending does not match. A missing path yields an empty array.
		assertArrayEquals(new String[] {file}, FileUtil.getAllFiles(file));
		assertArrayEquals(new String[] {file}, FileUtil.getFiles(file, new String[] {".log"}));
		assertEquals(0, FileUtil.getFiles(file, new String[] {".txt"}).length);
		assertEquals(0, FileUtil.getAllFiles(missing).length);
		assertEquals(0, FileUtil.getFiles(missing, new String[] {".log"}).length);

		// Plain deleteFile refuses a directory and a missing path, and the extension form refuses
		// a file path, so x.log is still there afterwards.
		assertFalse(FileUtil.deleteFile(dir.getPath()));
		assertFalse(FileUtil.deleteFile(missing));
		assertFalse(FileUtil.deleteFile(file, new String[] {".log"}));
		assertFalse(FileUtil.deleteFile(missing, new String[] {".log"}));
		assertTrue(FileUtil.FileExist(file));

		// Given a file rather than a directory, deleteAllFile deletes that file.
		FileUtil.deleteAllFile(file);
		assertFalse(FileUtil.FileExist(file));
	}
}
