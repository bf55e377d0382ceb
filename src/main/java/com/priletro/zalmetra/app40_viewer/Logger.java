/*
 * Static logger that sends each message to logcat when toLogCat is set, and appends it to a text
 * file through one shared buffered writer. init must run before any logging. Until then, and after
 * close or a failed init, file writes only report the problem to logcat. Error messages are
 * flushed at once and also collected in recentErrors, while other levels stay in the 4 KB buffer
 * until a flush.
 */
package com.priletro.zalmetra.app40_viewer;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class Logger {

	/**
	 * Checked only in init, so the file can grow past this size within one session.
	 */
	private static final long MAX_LOG_SIZE = 200 * 1024;	//200k
	public static boolean toLogCat = true;
	
	private static File logFile = null;
	private static BufferedWriter writer = null;
	
	/**
	 * Closes any writer left from an earlier init first. A null f fails at length() and ends in
	 * the catch block, which then reports the null parameter.
	 */
	public static void init(File f){
		if(writer != null) {
			try{
				writer.flush();
				writer.close();
			}catch(IOException e ){
				Log.e("Logger", "Error closing writer on initialization: " + e.getLocalizedMessage());
			}
			
			writer = null;
		}
		logFile = f;
		try{
			// Example: a 250 KB file is deleted and started again empty, while a 150 KB file is
			// appended to.
			if(logFile.length() > MAX_LOG_SIZE) {
				logFile.delete();
				writer = new BufferedWriter(new FileWriter(logFile), 4 * 1024);
			} else {
				writer = new BufferedWriter(new FileWriter(logFile, true), 4 * 1024);				
			}
			writer.write(String.format("\n\n-----Log started: %s-----\n", new Date().toGMTString()));
		}catch(Exception e) {
			if(logFile != null ) {
				Log.e("Logger", "Exception creating writer for file: " + logFile.getAbsolutePath());
				Log.e("Logger", e.getMessage());
			} else {
				Log.e("Logger", "File parameter cannot be null");
			}
			// Both are cleared, so later calls report the logger as not initialized.
			writer = null;
			logFile = null;
		}
	}
	
	private static void writeToFile(String level, String tag, String msg){
		if(writer == null) {
			Log.e("Logger", "Logger has not been initialized! Call Logger.init(File) before making any other calls");
		} else {
			try{
				// Each entry is one line of the form level/tag : message, e.g. "E/Player :
				// failed".
				String out = level + "/" + tag + " : " + msg;
				writer.write(out);
				writer.newLine();
			}catch(IOException e) {
				handleException(e);
			}
		}
	}
	
	private static void handleException(IOException e) {
		Log.e("Logger", "IOException writing to file: " + logFile.getAbsolutePath());
		Log.e("Logger", e.getMessage());
	}
	
	public static void v(String tag, String msg) {
		if(toLogCat) {
			Log.v(tag, msg);
		}
		writeToFile("V", tag, msg);
	}
	
	public static void v(String tag, String msg, Throwable tr) {
		if(toLogCat) {
			Log.v(tag, msg, tr);
		}
		// The stack trace goes to the file as a second entry at the same level.
		writeToFile("V", tag, msg);
		writeToFile("V", tag, Log.getStackTraceString(tr));
	}
	
	public static void d(String tag, String msg) {
		if(toLogCat) {
			Log.d(tag, msg);
		}
		writeToFile("D", tag, msg);
	}
	
	public static void d(String tag, String msg, Throwable tr) {
		if(toLogCat) {
			Log.d(tag, msg, tr);
		}
		writeToFile("D", tag, msg);
		writeToFile("D", tag, Log.getStackTraceString(tr));
	}
	
	public static void i(String tag, String msg) {
		if(toLogCat) {
			Log.i(tag, msg);
		}
		writeToFile("I", tag, msg);
	}
	
	public static void i(String tag, String msg, Throwable tr) {
		if(toLogCat) {
			Log.i(tag, msg, tr);
		}
		writeToFile("I", tag, msg);
		writeToFile("I", tag, Log.getStackTraceString(tr));
	}
	
	public static void w(String tag, String msg) {
		if(toLogCat) {
			Log.w(tag, msg);
		}
		writeToFile("W", tag, msg);
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		if(toLogCat) {
			Log.w(tag, msg, tr);
		}
		writeToFile("W", tag, msg);
		writeToFile("W", tag, Log.getStackTraceString(tr));
	}
	
	public static void e(String tag, String msg) {
		if(toLogCat) {
			Log.e(tag, msg);
		}
		writeToFile("E", tag, msg);
		flush();
		// Every error message is added here and kept for as long as the process runs; nothing in
		// this class clears it.
		recentErrors += tag + "/" + msg + "\n";
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		if(toLogCat) {
			Log.e(tag, msg, tr);
		}
		writeToFile("E", tag, msg);
		recentErrors += tag + "/" + msg + "\n";
		writeToFile("E", tag, Log.getStackTraceString(tr));
		recentErrors += tag + "/" + Log.getStackTraceString(tr) + "\n";
		flush();
	}
	
	public static String recentErrors = "";
	
	public static void flush() {
		if(writer == null) {
			Log.e("Logger", "Logger has not been initialized! Call Logger.init(File) before making any other calls");
		} else {
			try{
				writer.flush();
			}catch(IOException e) {
				handleException(e);
			}
		}
	}
	
	public static void close(){
		if(writer == null) {
			Log.e("Logger", "Logger has not been initialized! Call Logger.init(File) before making any other calls");
		} else {
			try{
				writer.close();
			}catch(IOException e) {
				handleException(e);
			}
			// Afterwards, file writes report an uninitialized logger until init is called again.
			writer = null;
			logFile = null;
		}
	}
	
	public static File getFile() {
		return logFile;
	}
	
	/**
	 * Wraps another Writer. String writes get an "E/tag " prefix and are also echoed to logcat at
	 * error level, while char-array writes pass through unchanged.
	 */
	public static class LogWriter extends Writer {

		private String tag;
		private Writer writer;
		
		public LogWriter(Writer writer, String tag) {
			this.tag = tag;
			this.writer = writer;
		}
		
		@Override
		public void close() throws IOException {
			writer.close();
		}

		@Override
		public void flush() throws IOException {
			writer.flush();
		}

		@Override
		public void write(char[] buf, int offset, int count) throws IOException {
			writer.write(buf, offset, count);
		}
		
		@Override
		public void write(String str) throws IOException {
			String nStr = "E/" + tag + " " + str;
			writer.write(nStr);
			if (toLogCat) {
				Log.e(tag, str);
			}
		}
	}
}
