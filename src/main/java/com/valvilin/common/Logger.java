/*
 * Sends tagged log lines to the Android log and, once open has been called, also to one shared
 * file writer held in a static field. Each open closes the previous writer before opening the new
 * file, and close releases it. The static output flag turns every method into a no-op when false.
 * File lines carry a millisecond timestamp and a level letter and are flushed on every write.
 */
package com.valvilin.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
	public static boolean output = true; //是否输出log
	private static FileWriter fw = null;

	static public void open(String logName) {
		if (!output)
			return;

		open(logName, false);
	}

	static public void open(String logName, boolean append) {
		if (!output)
			return;

		File file = new File(logName);

		// A missing file gets its parent directories and an empty file created first; if creation
		// fails the method returns before close, so any previous writer stays open.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		close();
		// file size limit in 10M.
		try{
			// A file over 10 MB (10485760 bytes) is truncated regardless of append, so growth is
			// capped at each open rather than during writing.
			if (file.length() > 1024 * 1024 * 10) {
				fw = new FileWriter(file, false);
			} else {
				fw = new FileWriter(file, append);
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	static public void open(String logName, int max_mb, boolean append) {
		if (!output)
			return;

		File file = new File(logName);

		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		close();
		// file size limit.
		try{
			// Same rule with a caller-chosen cap, e.g. max_mb 5 truncates files above 5242880
			// bytes.
			if (file.length() > max_mb * 1024 * 1024) {
				fw = new FileWriter(file, false);
			} else {
				fw = new FileWriter(file, append);
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	static public void close() {
		if (null != fw) {
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fw = null;
		}
	}

	static public void i(String tag, String info) {
		if (!output)
			return;

		if (null != fw) {
			try {
				fw.append(TimeUtil.formatNowMs()).append(" I ").append(tag)
						.append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.i(tag, info);
	}

	static public void d(String tag, String info) {
		if (!output)
			return;

		if (null != fw) {
			try {
				fw.append(TimeUtil.formatNowMs()).append(" D ").append(tag)
						.append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.d(tag, info);
	}

	static public void w(String tag, String info) {
		if (!output)
			return;

		if (null != fw) {
			try {
				fw.append(TimeUtil.formatNowMs()).append(" W ").append(tag)
						.append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.w(tag, info);	
	}

	static public void e(String tag, String info) {
		if (!output)
			return;

		if (null != fw) {
			try {
				fw.append(TimeUtil.formatNowMs()).append(" E ").append(tag)
						.append(" ").append(info).append("\n").flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.e(tag, info);	
	}

	static public void e(String tag, Throwable e) {
		if (!output)
			return;

		if (null != fw) {
			try {
				// The stack trace goes to the file, while the console copy comes from
				// printStackTrace rather than Log.e.
				String stackTrace = Log.getStackTraceString(e);
				fw.append(TimeUtil.formatNowMs()).append(" E ").append(tag)
						.append(" ").append(stackTrace).flush();
			} catch (IOException te) {
				te.printStackTrace();
			}
		}

		e.printStackTrace();
	}
}
