/*
 * Static logging helper that sends each message to logcat and, separately, appends it to a text
 * file, with each sink gated by its own minimum level. Every public level method checks both
 * thresholds, builds a tag from the caller's stack frame, then hands the message to the platform
 * log and/or the synchronized file writer. The file writer is opened lazily from the current path
 * and name and then reused, so init must run before the first message reaches the file. A separate
 * crash recorder builds a report with version, device fields and a truncated stack trace and
 * appends it to a per-package file on external storage.
 */
package com.brasavel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 用于输出调试日志到 logcat 和文件的辅助工具类
 */
public final class FileLogger {

	/**
	 * 自定义日志输出时candroid中TAG的前缀
	 */
	public static String customTagPrefix = "";

	/**
	 * Minimum priority sent to logcat; a message goes out when its level is at or above this
	 * value, so the VERBOSE default lets every method through.
	 */
	public static int logLevel = android.util.Log.VERBOSE;


	/**
	 * Minimum priority written to the file; the ASSERT default is above ERROR, the highest level
	 * any method here uses, so nothing is written to the file until init lowers it.
	 */
	public static int fileLogLevel = android.util.Log.ASSERT;

	/**
	 * Shared formatter whose pattern ends in a space so the level label follows directly; it is
	 * used only inside the synchronized logFile, which keeps calls to it from overlapping.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss:SSS ", Locale.CHINESE);

	/**
	 * Default file location on external storage, replaced by either init overload.
	 */
	private static String logFilePath = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/Log/";

	private static String logFileName = "filelog.txt";

	/**
	 * 默认写入到当前应用目录下的files目录中 packagename.txt（包名中的"."替换为"_"）
	 */
	public static void init(Context context, int loglevel, int fileLogLevel) {
		// Example: package com.example.app gives the file com_example_app.txt in the app's
		// internal files directory.
		logFilePath = context.getFilesDir().getAbsolutePath();
		logFileName = context.getApplicationInfo().packageName.replace(".", "_") + ".txt";
		FileLogger.logLevel = loglevel;
		FileLogger.fileLogLevel = fileLogLevel;
	}

	/**
	 * @param filePath full path to log file
	 */
	public static void init(String filePath, int loglevel, int fileLogLevel) {
		// The path must contain a '/': for "/sdcard/a/b.txt" pos is 9, giving directory
		// "/sdcard/a" and name "b.txt"; with no '/' pos is -1 and substring(0, -1) throws.
		int pos = filePath.lastIndexOf("/");
		logFilePath = filePath.substring(0, pos);
		logFileName = filePath.substring(pos + 1);
		FileLogger.logLevel = loglevel;
		FileLogger.fileLogLevel = fileLogLevel;
	}
	
	

	public static void d(String content) {
		// The combined check skips the stack walk and tag formatting when neither sink accepts
		// DEBUG; each sink is then tested on its own below.
		if (logLevel <= android.util.Log.DEBUG || fileLogLevel <= android.util.Log.DEBUG) {
			// Must be called directly here so that the fixed frame index in
			// getCallerStackTraceElement lands on the code that called d.
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.DEBUG)
				android.util.Log.d(tag, content);
			if (fileLogLevel <= android.util.Log.DEBUG)
				logFile(android.util.Log.DEBUG, tag, content);
		}
	}

	public static void d(String content, Throwable tr) {
		if (logLevel <= android.util.Log.DEBUG || fileLogLevel <= android.util.Log.DEBUG) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.DEBUG)
				android.util.Log.d(tag, content, tr);
			if (fileLogLevel <= android.util.Log.DEBUG)
				logFile(android.util.Log.DEBUG, tag, content, tr);
		}
	}

	public static void e(String content) {
		if (logLevel <= android.util.Log.ERROR || fileLogLevel <= android.util.Log.ERROR) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.ERROR)
				android.util.Log.e(tag, content);
			if (fileLogLevel <= android.util.Log.ERROR)
				logFile(android.util.Log.ERROR, tag, content);
		}
	}

	public static void e(String content, Throwable tr) {
		if (logLevel <= android.util.Log.ERROR || fileLogLevel <= android.util.Log.ERROR) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.ERROR)
				android.util.Log.e(tag, content, tr);
			if (fileLogLevel <= android.util.Log.ERROR)
				logFile(android.util.Log.ERROR, tag, content, tr);
		}
	}

	public static void i(String content) {
		if (logLevel <= android.util.Log.INFO || fileLogLevel <= android.util.Log.INFO) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.INFO)
				android.util.Log.i(tag, content);
			if (fileLogLevel <= android.util.Log.INFO)
				logFile(android.util.Log.INFO, tag, content);
		}
	}

	public static void i(String content, Throwable tr) {
		if (logLevel <= android.util.Log.INFO || fileLogLevel <= android.util.Log.INFO) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.INFO)
				android.util.Log.i(tag, content, tr);
			if (fileLogLevel <= android.util.Log.INFO)
				logFile(android.util.Log.INFO, tag, content, tr);
		}
	}

	public static void v(String content) {
		if (logLevel <= android.util.Log.VERBOSE || fileLogLevel <= android.util.Log.VERBOSE) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.VERBOSE)
				android.util.Log.v(tag, content);
			if (fileLogLevel <= android.util.Log.VERBOSE)
				logFile(android.util.Log.VERBOSE, tag, content);
		}
	}

	public static void v(String content, Throwable tr) {
		if (logLevel <= android.util.Log.VERBOSE || fileLogLevel <= android.util.Log.VERBOSE) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.VERBOSE)
				android.util.Log.v(tag, content, tr);
			if (fileLogLevel <= android.util.Log.VERBOSE)
				logFile(android.util.Log.VERBOSE, tag, content, tr);
		}
	}


	public static void w(String content) {
		if (logLevel <= android.util.Log.WARN || fileLogLevel <= android.util.Log.WARN) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.WARN)
				android.util.Log.w(tag, content);
			if (fileLogLevel <= android.util.Log.WARN)
				logFile(android.util.Log.WARN, tag, content);
		}
	}

	public static void w(String content, Throwable tr) {
		if (logLevel <= android.util.Log.WARN || fileLogLevel <= android.util.Log.WARN) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.WARN)
				android.util.Log.w(tag, content, tr);
			if (fileLogLevel <= android.util.Log.WARN)
				logFile(android.util.Log.WARN, tag, content, tr);
		}
	}

	/**
	 * Logs only the throwable: logcat receives it without a message, and the file entry has an
	 * empty message followed by the stack trace.
	 */
	public static void w(Throwable tr) {
		if (logLevel <= android.util.Log.WARN || fileLogLevel <= android.util.Log.WARN) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			
			if (logLevel <= android.util.Log.WARN)
				android.util.Log.w(tag, tr);
			if (fileLogLevel <= android.util.Log.WARN)
				logFile(android.util.Log.WARN, tag, tr);
		}
	}

	/**
	 * Shared file writer, created once by createPrinter and never closed or reopened afterwards.
	 */
	private static PrintWriter mPrintWriter;

	/**
	 * Returns null when the file cannot be created or opened; mPrintWriter then stays null, so the
	 * next message tries again.
	 */
	private static PrintWriter createPrinter() {
		if (mPrintWriter == null) {
			try {
				final File dir = new File(logFilePath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				final File file = new File(logFilePath, logFileName);
				if (!file.exists()) {
					if (!file.createNewFile())
						return null;
				}
				// Opens in append mode with UTF-8 and auto-flush; auto-flush covers only
				// println/printf/format, which is why logFile flushes after write.
				mPrintWriter = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(file, true), "UTF-8"), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mPrintWriter;
	}

	private static void logFile(int priority, String tag, String msg) {
		logFile(priority, tag, msg, null);
	}

	private static void logFile(int priority, String tag, Throwable tr) {
		logFile(priority, tag, "", tr);
	}

	/**
	 * Synchronized so that entries and stack traces from different threads do not interleave and
	 * the shared date formatter is used by one thread at a time.
	 */
	private static synchronized void logFile(int priority, String tag, String content,
			Throwable tr) {
		StringBuilder builder = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		String dateTime = DATE_FORMAT.format(cal.getTime());
		builder.append(dateTime);
		switch (priority) {
		case android.util.Log.VERBOSE:
			builder.append("verbose:");
			break;
		case android.util.Log.DEBUG:
			builder.append("debug:");
			break;
		case android.util.Log.INFO:
			builder.append("info:");
			break;
		case android.util.Log.WARN:
			builder.append("warn:");
			break;
		case android.util.Log.ERROR:
			builder.append("error:");
			break;
		default:
			// Any priority outside the five handled levels, such as ASSERT, is labelled with this
			// text as written.
			builder.append("unkown:");
			break;
		}
		// Resulting line shape: "<timestamp> debug: MainActivity.onCreate(L:42)  message", with
		// two spaces between tag and message.
		builder.append(" " + tag + "  " + content + "\n");
		PrintWriter printWriter = createPrinter();
		if (printWriter != null) {
			printWriter.write(builder.toString());
			if(tr != null)
				tr.printStackTrace(printWriter);
			printWriter.flush();			
		}
	}
	
	/**
	 * Index 4 depends on the exact call depth: the platform's frames and this method come first,
	 * then the public log method, then its caller; adding a wrapper layer shifts the tag to the
	 * wrapper.
	 */
	public static StackTraceElement getCallerStackTraceElement() {
		return Thread.currentThread().getStackTrace()[4];
	}

	public static String generateTag(StackTraceElement caller) {
		String tag = "%s.%s(L:%d)";
		String callerClazzName = caller.getClassName();
		callerClazzName = callerClazzName.substring(callerClazzName
				.lastIndexOf(".") + 1);
		tag = String.format(tag, callerClazzName, caller.getMethodName(),
				caller.getLineNumber());
		tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":"
				+ tag;
		return tag;
	}
	
	/**
	 * 记录异常到SD卡的 Log/Crash 目录下的文件中
	 */
	public static void recordCrashToFile(Context context, Throwable ex) {
		// If the package lookup or report building throws, the buffer keeps whatever was appended
		// so far, possibly nothing, and that is still written to the file below.
		StringBuffer crashInfoBuf = new StringBuffer();
		String packageName = context.getApplicationContext().getPackageName();
		try {			
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
			String versionCode = packageInfo.versionName + "/"
					+ packageInfo.versionCode;

			String mobileInfo = getMobileInfo();
			String errorInfo = getErrorInfo(ex);
			// Keeps only the first 3000 characters of the trace, cutting long cause chains short.
			if (errorInfo.length() > 3000) {
				errorInfo = errorInfo.substring(0, 3000);
			}
			crashInfoBuf.append("---------START-----------")
					.append(new Date().toString()).append("-------------\r\n");
			crashInfoBuf.append("\r\n").append("versioninfo:")
					.append(versionCode).append("\r\n")
					.append("mobileInfo:").append(mobileInfo)
					.append("\r\n").append("errorinfo:")
					.append(errorInfo);
			crashInfoBuf.append("\r\n---------END  -----------")
					.append(new Date().toString())
					.append("---------------------\r\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: package a.b.c writes to a_b_c_crashlog.txt.
		String fileName =context.getPackageName().replace(".", "_") + "_crashlog.txt";
		String fullPath = "";
		FileWriter fwriter = null;
		PrintWriter pwriter = null;
		try {
			String sdStatus = Environment.getExternalStorageState();
			// Only when external storage is mounted is fullPath set; otherwise it stays the empty
			// literal and nothing is written.
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/Log/Crash/";
				File fdir = new File(path);
				if (!fdir.exists()){
					fdir.mkdirs();
				}
				fullPath = path + fileName;
			}
			// Reference comparison suffices here because fullPath is either the literal assigned
			// above or a newly concatenated path.
			if (fullPath != "") {
				File file = new File(fullPath);
				if (!file.exists()) {
					file.createNewFile();
				}
				// Append mode, so each crash adds another START/END block to the same file.
				fwriter = new FileWriter(file, true);
				pwriter = new PrintWriter(fwriter);
				pwriter.print(crashInfoBuf.toString());
				pwriter.close();
				fwriter.close();
			}
		} catch (Exception e) {
			// failures while writing the crash file are ignored
		} finally {
			// Closes the writers when an exception skipped the closes inside the try.
			if (pwriter != null) {
				pwriter.close();
			}
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Captures the full printed stack trace, including causes, as one string.
	 */
	private static String getErrorInfo(Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		return writer.toString();
	}


	/**
	 * Reads every field declared on Build by reflection as name=value lines; an exception, such as
	 * a field whose value is null, ends the loop and keeps the lines read so far.
	 */
	private static String getMobileInfo() {
		StringBuffer sb = new StringBuffer();
		try {
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String name = field.getName();
				String value = field.get(null).toString();
				sb.append(name).append("=").append(value).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
