/*
 * Sends log lines to Android's Log and, once a file has been opened, also to one shared file
 * writer. open sets up the static FileWriter and closes any earlier one; each Log_ method appends
 * a timestamped line, flushes it, then calls Log; close releases the writer. When the static
 * output flag is false, open and every Log_ method return at once, so nothing reaches the file or
 * Log.
 */
package com.valvilin.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoggerUtils {
	/**
	 * Shared by all calls; while null, messages go only to Log.
	 */
	private static FileWriter fw = null;
	public static boolean output = true;

	public static void open(String logName) {
		if (!output) {
			return;
		}
		open(logName, false);
	}
	
	/**
	 * With append false the file is truncated. A file opened before is closed first.
	 */
	public static void open(String logName, boolean append) {
		if (!output) {
			return;
		}
		File file = new File(logName);  
		if(!file.exists()) { 
			file.getParentFile().mkdirs(); 
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				// If the file can't be created, any writer opened earlier stays open and keeps
				// receiving lines.
				return;
			}
		}
		// Closing first stops a repeat open from leaking the old writer; if the new FileWriter
		// then fails, fw stays null and later lines go only to Log.
		close();
		try {
			fw = new FileWriter(file, append);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void close() {
		if (fw != null) {
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reset so the Log_ methods skip the file and a second close does nothing.
			fw = null;
		}
	}
	
	public static void Log_i(String tag, String info) {
		if (!output) {
			return;
		}
		if (fw != null) {
			try {
				// The line reads "<time> I <tag> <info>"; flushing each line keeps the file
				// complete even if close is never called.
				fw.append(TimeUtil.formatNowMs()).append(" I ").append(tag).append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached even when the file write threw.
		Log.i(tag, info);
    }
	
	public static void Log_d(String tag, String info) {
		if (!output) {
			return;
		}		
		if (fw != null) {
			try {
				fw.append(TimeUtil.formatNowMs()).append(" D ").append(tag).append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d(tag, info);
	}
	
	public static void Log_e(String tag, String info) {
		if (!output) {
			return;
		}		
		if (fw != null) {
			try {
				fw.append(TimeUtil.formatNowMs()).append(" E ").append(tag).append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.e(tag, info);
	}
	
	public static void Log_w(String tag, String info) {
		if (!output) {
			return;
		}		
		if (fw != null) {
			try {
				fw.append(TimeUtil.formatNowMs()).append(" W ").append(tag).append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.w(tag, info);
	}
}
