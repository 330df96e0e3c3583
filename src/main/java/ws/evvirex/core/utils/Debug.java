/*
 * Debug helpers that tag a message with its caller's file, method and line plus a local timestamp,
 * then append it to a log file on external storage through WriteStringToSdCard. printStackTrace
 * writes frames to logcat instead. Both file-logging methods use trace to pick one frame from the
 * current thread's stack.
 */
package ws.evvirex.core.utils;

import android.text.format.Time;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Debug {
	private static final String EX_LOG_TAG = "evvirex_apps_exception_message";
	private static final String LOG_TAG = "evvirex_apps_log_message";
	private static final String DEBUG_LOG_FOLDER = "/evvirex/logs";
	private static final String DEBUG_LOG_FILENAME = "logs.bin";

	public static void logString(String logMessage) {
		// Frame 3 is read as the caller, past the stack-capture frames and this method; trace
		// gives back the file name and a method[line] string.
		String[] msg = Debug.trace(Thread.currentThread().getStackTrace(), 3);
		String mensagem = "CallingClass: " + msg[0] + " Calling method: "
				+ msg[1];
		Time now = new Time();
		now.setToNow();
		// Time.month counts from zero, so the +1 prints the first month as M:1.
		String thisMoment = "D:" + now.monthDay + " M:" + (now.month + 1)
				+ " Y:" + now.year + " h:" + now.hour + " m:" + now.minute;
		WriteStringToSdCard.writeLogStringToFile(DEBUG_LOG_FOLDER,
				DEBUG_LOG_FILENAME, "\n\n" + thisMoment + " : " + mensagem + " "
						+ logMessage);
	}

	public static void logException(String logMessage, Throwable logThrow) {
		String[] msg = Debug.trace(Thread.currentThread().getStackTrace(), 3);
		String mensagem = "CallingClass: " + msg[0] + " Calling method: "
				+ msg[1];

		// Any failure while formatting or appending inside this block is swallowed, so a broken
		// log write does not reach the caller.
		try {
			Time now = new Time();
			now.setToNow();
			String thisMoment = "D:" + now.monthDay + " M:" + (now.month + 1)
					+ " Y:" + now.year + " h:" + now.hour + " m:" + now.minute;

			StringWriter sw = new StringWriter();
			logThrow.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();

			WriteStringToSdCard.writeLogStringToFile(DEBUG_LOG_FOLDER,
					DEBUG_LOG_FILENAME,
					"\n\n" + thisMoment + " : " + mensagem + " " + logMessage
							+ "\n\nexception:  " + logThrow.toString()
							+ "\n\nstackTrace:   " + stacktrace);

		} catch (Exception e) {

		}
	}

	public static void printStackTrace(int depth) {
		try {
			StackTraceElement[] e = Thread.currentThread().getStackTrace();
			if (e != null && e.length > 0) {
				// Frames are listed from the top of the stack, so the first entries are the
				// stack-capture calls and this method itself.
				for (int i = 0; i < e.length && i < depth; i++) {
					Log.d(LOG_TAG, "TRACE\nFilename: " + e[i].getFileName()
							+ " method: " + e[i].getMethodName() + "["
							+ e[i].getLineNumber() + "]");
				}
			}
		} catch (Exception e) {

		}
	}

	public static String[] trace(StackTraceElement[] elements, int level) {
		// Needs more than level elements, e.g. at least four for level 3; otherwise, or for a null
		// frame, null is returned.
		if (elements != null && elements.length > level) {
			StackTraceElement s = elements[level];
			if (s != null)
				return new String[] {
						elements[level].getFileName(),
						elements[level].getMethodName() + "["
								+ elements[level].getLineNumber() + "]" };
		}
		return null;
	}
}
