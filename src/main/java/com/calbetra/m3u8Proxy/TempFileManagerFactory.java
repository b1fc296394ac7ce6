/*
 * Creates managers that make uniquely named files in a given directory and open an output stream
 * on each file as soon as it is created. A manager keeps every file it made, so clear() can close
 * and delete them all at once.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TempFileManagerFactory {

	public static interface TempFile {
		OutputStream open() throws Exception;

		void delete() throws Exception;

		String getName();
	}

	public static interface TempFileManager {
		TempFile createTempFile() throws Exception;

		void clear();
	}

	private static class TempFileImpl implements TempFile {

		private File file;

		private OutputStream outputStream;

		public TempFileImpl(String tempdir) throws IOException {
			// File.createTempFile adds a unique part after the "NanoHTTPD-" prefix, and the empty
			// suffix means no extension. It throws IOException if tempdir cannot hold the file.
			file = File.createTempFile("NanoHTTPD-", "", new File(tempdir));
			outputStream = new FileOutputStream(file);
		}

		@Override
		public OutputStream open() throws Exception {
			// Returns the one stream opened in the constructor on every call, rather than opening
			// a new stream.
			return outputStream;
		}

		@Override
		public void delete() throws Exception {
            // The stream is closed before deleting, so the open handle does not outlive the file;
            // the boolean result of delete is ignored.
            CommonUtils.closeQuietly(outputStream);
			file.delete();
		}

		@Override
		public String getName() {
			return file.getAbsolutePath();
		}
	}

	private static class TempFileManagerImpl implements TempFileManager {

		private final String dir;

		private final List<TempFile> tempFiles;

		public TempFileManagerImpl(String dir) {
			this.dir = dir;
			this.tempFiles = new ArrayList<TempFile>();
		}

		@Override
		public TempFile createTempFile() throws Exception {
			TempFileImpl tempFile = new TempFileImpl(dir);
			tempFiles.add(tempFile);
			return tempFile;
		}

		@Override
		public void clear() {
			// Each failure is swallowed, so one undeletable file does not stop the others, and the
			// list is emptied in every case.
			for (TempFile file : tempFiles) {
				try {
					file.delete();
				} catch (Exception ignored) {
				}
			}
			tempFiles.clear();
		}
	}

	public static TempFileManager newManager(String dir) {
		return new TempFileManagerImpl(dir);
	}
}
