/*
 * Static helpers over java.io.File paths. They check existence and size, and read a whole file
 * into bytes or a string. They overwrite text files at a given path or in the app's private files
 * directory. They delete or list files filtered by name suffix. Errors are caught inside each
 * method, so callers see failure only as a null, empty or false result.
 */
package com.valvilin.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	private static final String TAG = "FileUtils";

	/**
	 * 判断该文件是否存在
	 * 
	 * @param filePath
	 * @return boolean
	 */
	public static boolean FileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * 文件大小
	 * 
	 * @param filePath
	 * @return long
	 */
	public static long FileSize(String filePath) {
		File file = new File(filePath);
		return file.length();
	}

	/**
	 * 将本地文件转换为byte数组
	 * 
	 * @param filePath
	 * @return byte[]
	 */
	public static byte[] File2Byte(String filePath) {
		// Stays null when the file is missing or an I/O error occurs, so callers must null-check;
		// an existing empty file yields a zero-length array.
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				return buffer;
			}

			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			try {
				while ((n = fis.read(b)) != -1) {
					bos.write(b, 0, n);
				}
			} finally {
				fis.close();
			}
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			Logger.e(TAG, e);
		} catch (IOException e) {
			Logger.e(TAG, e);
		}

		return buffer;
	}

	/**
	 * 将文件转换为字符串
	 * 
	 * @param filePath
	 * @return String
	 */
	public static String File2String(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return "";
		}
		// The buffer is sized from File.length() cast to int, and the bytes are decoded with the
		// platform default charset.
		byte[] filecontent = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				in.read(filecontent);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return new String(filecontent);

	}

	/**
	 * 将字符串写入本地文件
	 * 
	 * @param content
	 *            需要写入文件的字符串
	 * @param fileName
	 *            目标文件路径
	 * @return void
	 */
	public static void saveToFile(String content, String fileName) {
		FileWriter fw = null;
		try {
			// Passing false truncates any existing file, so content replaces it rather than
			// extending it; write failures are logged, not thrown.
			fw = new FileWriter(fileName, false);
			fw.write(content);
		} catch (IOException e) {
			Logger.e(TAG, e);
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				Logger.e(TAG, e);
			}
		}
	}

	/**
	 * 将字符串写入应用程序存储目录下的文件
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param content
	 *            需要写入文件的字符串
	 * @param fileName
	 *            目标文件名称
	 * @return void
	 */
	public static void saveToLocal(Context context,String content, String fileName) {
		// getFileStreamPath resolves the bare name inside the app's private files directory, and
		// FileWriter(File) overwrites that file.
		File file = context.getFileStreamPath(fileName);
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
			fw.write(content);
		} catch (IOException e) {
			Logger.e(TAG, e);
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				Logger.e(TAG, e);
			}
		}
	}

	public static boolean deleteFile(String filename) {
		boolean flag = false;
		File file = new File(filename);
		// Returns true only when the path names an existing regular file, which it then deletes;
		// directories and missing paths give false.
		if (file != null && file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	// 删除文件夹下指定后缀的文件,目前不能递归子目录删除.
	public static boolean deleteFile(final String dir_path, final String[] suffixs) {
		boolean flag = false;
		File file = new File(dir_path);
		if (file != null && file.exists() && file.isDirectory()) {
			for (File item : file.listFiles()) {
				for (String suffix : suffixs) {
					// The break stops at the first matching suffix, so a file is deleted once even
					// if several suffixes match it.
					if (item.getName().endsWith(suffix)) {
						item.delete();
						break;
					}
				}
			}

			// True means only that the directory existed, whatever number of files matched.
			flag = true;
		}
		return flag;
	}

	/**
	 * Recurses into each child of a directory and deletes every regular file beneath it; the
	 * directories themselves are left in place, so a tree ends up as empty folders.
	 */
	public static void deleteAllFile(final String file_path) {
		File file = new File(file_path);
		if (file != null && file.isFile() && file.exists()) {
			file.delete();
			return;
		}

		if (file != null && file.exists() && file.isDirectory()) {
			for (String fileName : file.list()) {
				deleteAllFile(new File(file, fileName).getPath());
			}
		}
	}

	public static String[] getAllFiles(final String file_path) {
		File file = new File(file_path);
		if (file != null && file.isFile() && file.exists()) {
			// A file gives back the given path as is, while a directory gives list()'s bare child
			// names without the parent path; for example, "/a" holding x.txt gives {"x.txt"}.
			return new String[]{file_path};
		}
		
		if (file != null && file.exists() && file.isDirectory()) {
			return file.list();
		}
		
		return new String[0];
	}
	
	// 获取文件夹下指定后缀的文件名,目前不能递归子目录.
	public static String[] getFiles(final String file_path, final String[] suffixs) {
		File file = new File(file_path);
		if (file != null && file.isFile() && file.exists()) {
			for (String suffix : suffixs) {
				// A single file whose path ends with none of the suffixes falls through to the
				// empty result, since it is not a directory.
				if (file_path.endsWith(suffix)) {
					return new String[]{file_path};
				}
			}	
		}
		
		if (file != null && file.exists() && file.isDirectory()) {
			List<String> strList = new ArrayList<String>();
			for (String fileName : file.list()) {
				for (String suffix : suffixs) {
					// Example: suffixes {".log", ".txt"} over names a.log, b.txt and c.bin return
					// {"a.log", "b.txt"}; the break keeps a name from being added twice.
					if (fileName.endsWith(suffix)) {
						strList.add(fileName);
						break;
					}
				}
			}
			
			return strList.toArray(new String[0]);
		}
		
		return new String[0];
	}
}
