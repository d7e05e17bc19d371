/*
 * Timber tree that writes warnings, errors and asserts to the Android log and also forwards every
 * non-assert piece to RemoteLogSender. Messages of 4000 characters or more are split, first at
 * newlines and then into pieces of at most 4000 characters.
 */
package com.zenritec.rave.ife.logging;

import android.util.Log;

import timber.log.Timber;

import com.zenritec.rave.ife.utils.RemoteLogSender;

public class LoggingTree extends Timber.DebugTree {
	@Override
	protected String createStackElementTag(StackTraceElement element) {
		return "" + super.createStackElementTag(element);
	}

	@Override
	protected boolean isLoggable(int priority) {
		// Only priorities above INFO pass, so WARN, ERROR and ASSERT are written and VERBOSE,
		// DEBUG and INFO are dropped.
		return priority > Log.INFO;
	}

	@Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (isLoggable(priority)) {
            if (message.length() < 4000) {
                // ASSERT goes through Log.wtf and is not sent to RemoteLogSender.
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, message);
                } else {
                    Log.println(priority, tag, message);
                    RemoteLogSender.send(message);
                }
                return;
            }

            // Split by line, then ensure each line can fit into Log's maximum length.
            for (int i = 0, length = message.length(); i < length; i++) {
                int newline = message.indexOf('\n', i);
                newline = newline != -1 ? newline : length;
                do {
                    // Example: a 9000-character message with no newlines is written as pieces of
                    // 4000, 4000 and 1000 characters. After each line, the outer loop's i++ steps
                    // over the newline itself, so the newline is not part of any piece.
                    int end = Math.min(newline, i + 4000);
                    String part = message.substring(i, end);
                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part);
                    } else {
                        Log.println(priority, tag, part);
                        RemoteLogSender.send(part);
                    }
                    i = end;
                } while (i < newline);
            }
        }
    }
}
