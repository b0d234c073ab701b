/*
 * Static logging facade over the Orhanobut Logger library that also keeps the last 100 formatted
 * entries in an in-memory ring buffer. Each level method first installs the Android log adapter
 * once, filters by minMode, optionally prefixes the caller's simple class name, prints, and
 * records a line holding a timestamp, the level, a few stack frames and the message. getLogString
 * dumps the buffer as text, while saveLogInPref and readLogFromPref persist and restore it through
 * Utils file helpers, recomputing the insertion index on restore.
 */
package base;

import android.content.Context;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import stuff.Utils.Utils;

public class MakoLogger {

	public static final String TAG_TIMER 	= "Timer";
	public static final String TAG_DATA 	= "Data";
	public static final String TAG_PLAYER 	= "Player";
	public static final String TAG_PLAYER_ADS 	= "Ads Player";
	public static final String TAG_OUTBRAIN	= "Outbrain";
	public static final String TAG_FACEBOOK	= "Facebook";
	public static final String TAG_ADLIB 	= "AdLib";
	public static final String TAG_ANALYTICS = "Analytics";
	public static final String TAG_NETWORK 	= "Network";

	private static final int LOGGER_FILE_CAPACITY = 100;

	// Divider of the logger
	private static final String LOG_DIVIDER = ",";

	private static final int VERBOSE 	= 1;
	private static final int DEBUG 		= 2;
	private static final int INFO 		= 3;
	private static final int WARNNING 	= 4;
	private static final int ERROR 		= 5;

	private static boolean loggerStarted = false;

	/**
	 * Ring buffer of saved lines: it grows by appending until it holds LOGGER_FILE_CAPACITY
	 * entries, then overwrites the slot at stackTraceIndex.
	 */
	private static ArrayList<String> stackTraceArray = new ArrayList<String>(LOGGER_FILE_CAPACITY);
	private static int stackTraceIndex = 0; // Next index to insert


	private static int minMode = VERBOSE;
	private static boolean mAddClassName = true;

	public static void changeApplicationMode(final Utils.DeveloperMode developerMode, boolean addClassName) {
		startLogger();

		mAddClassName = addClassName;
	}

	private static void startLogger() {
		if (!loggerStarted) {
			loggerStarted = true;

			PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
					.showThreadInfo(true)
					.methodCount(3)
					.methodOffset(2)
					.build();

			Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));

			// Raised on first use; since every logging method calls startLogger before testing
			// minMode, the threshold is DEBUG by the time any check runs.
			minMode = DEBUG;
		}
	}

	public static void verbose(String tag, String message){
		startLogger();
		if (minMode <= VERBOSE) {
			Throwable stackTrace = new Throwable();
			String debug = tag + ": " + message;
			if (mAddClassName) {
				// The Throwable is created inside this method, so frame 0 is this method and frame
				// 1 its caller; e.g. "base.EmergencyAlertsManager$1" becomes
				// "EmergencyAlertsManager$1", and a name without a dot leaves the prefix off.
				String className = stackTrace.getStackTrace()[1].getClassName();
				int pos = className.lastIndexOf(".");
				if (pos != -1) {
					className = className.substring(pos + 1, className.length());
					debug = tag + ": " + className + " >> " + message;
				}
			}
			Logger.v(debug);
			saveLog("verbose", stackTrace, debug);
		}
	}

	public static void debug(String tag, String message) {
		startLogger();
		if (minMode <= DEBUG) {
			Throwable stackTrace = new Throwable();
			String debug = tag + ": " + message;
			if (mAddClassName) {
				String className = stackTrace.getStackTrace()[1].getClassName();
				int pos = className.lastIndexOf(".");
				if (pos != -1) {
					className = className.substring(pos + 1, className.length());
					debug = tag + ": " + className + " >> " + message;
				}
			}
			Logger.d(debug);
			saveLog("debug", stackTrace, debug);
		}
	}

	public static void debug(Object object) {
		startLogger();
		if (minMode <= DEBUG) {
			Logger.d(object);
		}
	}

	public static void info(String tag, String message) {
		startLogger();
		if (minMode <= INFO) {
			Throwable stackTrace = new Throwable();
			String debug = tag + ": " + message;
			if (mAddClassName) {
				String className = stackTrace.getStackTrace()[1].getClassName();
				int pos = className.lastIndexOf(".");
				if (pos != -1) {
					className = className.substring(pos + 1, className.length());
					debug = tag + ": " + className + " >> " + message;
				}
			}
			Logger.i(debug);
			saveLog("info", stackTrace, debug);
		}
	}

	public static void warning(String tag, String message) {
		startLogger();
		if (minMode <= WARNNING) {
			Throwable stackTrace = new Throwable();
			String debug = tag + ": " + message;
			if (mAddClassName) {
				String className = stackTrace.getStackTrace()[1].getClassName();
				int pos = className.lastIndexOf(".");
				if (pos != -1) {
					className = className.substring(pos + 1, className.length());
					debug = tag + ": " + className + " >> " + message;
				}
			}
			Logger.w(debug);
			saveLog("warning", stackTrace, debug);
		}
	}

	public static void error(String tag, String message) {
		startLogger();
		if (minMode <= ERROR) {
			Throwable stackTrace = new Throwable();
			String debug = tag + ": " + message;
			if (mAddClassName) {
				String className = stackTrace.getStackTrace()[1].getClassName();
				int pos = className.lastIndexOf(".");
				if (pos != -1) {
					className = className.substring(pos + 1, className.length());
					debug = tag + ": " + className + " >> " + message;
				}
			}
			Logger.e(debug);
			saveLog("error", stackTrace, debug);
		}
	}

	public static void error(String tag, String message, Throwable e) {
		startLogger();
		if (minMode <= ERROR) {
			Throwable stackTrace = new Throwable();
			// The exception text follows the message with no separator, e.g. "failed" and an
			// IOException give "failedjava.io.IOException...".
			String debug = tag + ": " + message + e.toString();
			if (mAddClassName) {
				String className = stackTrace.getStackTrace()[1].getClassName();
				int pos = className.lastIndexOf(".");
				if (pos != -1) {
					className = className.substring(pos + 1, className.length());
					debug = tag + ": " + className + " >> " + message + e.toString();
				}
			}
			Logger.e(debug);
			saveLog("error", stackTrace, debug);
		}
	}

	private static void saveLog(final String logType, final Throwable stackTrace, final String debug) {
		String savedLog;
		// The date pattern itself contains a comma, so the timestamp spans two comma-separated
		// fields.
		savedLog = new SimpleDateFormat("dd-MM,HH:mm:ss.SSS").format(Calendar.getInstance().getTime()) + ",";
		savedLog += logType + LOG_DIVIDER;

		if (stackTrace.getStackTrace().length > 0) {
			int stackMaxLogs = 4;
			int stackMinLogs = 1;
			// With more than four frames, frames 4 down to 1 are written outermost first, ending
			// at the direct caller; with fewer, it starts at length-1. Frame 0, the logging
			// method, is always skipped.
			int max = (stackTrace.getStackTrace().length > stackMaxLogs) ? stackMaxLogs : (stackTrace.getStackTrace().length - 1);
			for (int i = max; i >= stackMinLogs; i--) {
				// Commas inside frames and the message become semicolons so that only LOG_DIVIDER
				// separates fields.
				savedLog += stackTrace.getStackTrace()[i].toString().replace(LOG_DIVIDER, ";") + LOG_DIVIDER;
			}
		}
		savedLog += debug.replace(LOG_DIVIDER, ";");

		try {
			if (stackTraceArray.size() < LOGGER_FILE_CAPACITY) {
				stackTraceArray.add(savedLog);
			} else {
				// Once full, the oldest slot is overwritten; e.g. the 101st entry replaces index 0
				// and the index moves to 1.
				stackTraceArray.set(stackTraceIndex, savedLog);
			}
			stackTraceIndex ++;
			if (stackTraceIndex == LOGGER_FILE_CAPACITY) {
				stackTraceIndex = 0;
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Lines come in storage order, so after the buffer wraps, the oldest entries start at
	 * stackTraceIndex rather than at 0.
	 */
	public static String getLogString() {
		StringBuilder log = new StringBuilder("\n\n========= LOG - Please don't write after this line =========\n");
		for (int i = 0; i < stackTraceArray.size(); i++) {
			log.append(stackTraceArray.get(i));
			log.append("\n");
		}

		return log.toString();
	}

	public static void saveLogInPref(Context context) {
		Utils.saveObjectToFile(context, "MakoLog", stackTraceArray);
	}

	public static void readLogFromPref(Context context) {
		// A null result, when nothing could be read, is replaced below by an empty buffer.
		stackTraceArray = (ArrayList<String>) Utils.readObjectFromFile(context, "MakoLog");

		if (stackTraceArray == null) {
			stackTraceArray = new ArrayList<>(LOGGER_FILE_CAPACITY);
			stackTraceIndex = 0;
		} else {
			// A full restored buffer resumes overwriting at slot 0; a partial one appends after
			// its last entry.
			if (stackTraceArray.size() == LOGGER_FILE_CAPACITY) {
				stackTraceIndex = 0;
			} else {
				stackTraceIndex = stackTraceArray.size();
			}
		}
	}
}
