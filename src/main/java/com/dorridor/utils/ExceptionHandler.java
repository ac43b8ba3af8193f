/*
 * Builds the whole report in memory from the time, the Build fields, the thread name and the
 * printed stack trace, then writes it in one go. The formatted time appears both in the report and
 * in the file name, so each crash gets its own file unless two crashes format to the same time. A
 * failure while writing is only printed.
 */
package com.dorridor.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Crash handler that every screen installs. It writes a report (time, device, stack trace) to a
 * file in the Constants.DIR_ERROR_REPORT folder of the app's external storage, then ends the
 * process as Android does after a crash.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	Activity activity;

	public ExceptionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		try {
			String time = new SimpleDateFormat(Constants.DATE_FORMAT).format(new Date());
			StringWriter stackTrace = new StringWriter();
			exception.printStackTrace(new PrintWriter(stackTrace));

			StringBuilder report = new StringBuilder();
			report.append("Time: ").append(time).append('\n');
			report.append("Device: ").append(Build.MANUFACTURER).append(' ')
					.append(Build.MODEL).append(", Android ")
					.append(Build.VERSION.RELEASE).append('\n');
			report.append("Thread: ").append(thread.getName()).append("\n\n");
			report.append(stackTrace.toString());

			File dir = new File(activity.getExternalFilesDir(null), Constants.DIR_ERROR_REPORT);
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, "error_" + time + ".txt"));
			writer.write(report.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sits outside the try, so a crash ends the process even when the report couldn't be
		// written, and the default handler never runs.
		Process.killProcess(Process.myPid());
	}
}
