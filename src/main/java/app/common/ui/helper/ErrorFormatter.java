/*
 * Both methods give the same text: getErrorMessage calls format, which returns ExceptionManager's
 * description for the exception with nothing added.
 */
package app.common.ui.helper;

import android.content.Context;

import com.garrivik.exception.ExceptionManager;

/**
 * The text shown for an exception of a request, as {@link ExceptionManager} gives it.
 */
public class ErrorFormatter {

	public static String format(Context context, Exception e) {
		return ExceptionManager.getErrorDesc(context, e);
	}

	public static String getErrorMessage(Context context, Exception e) {
		return format(context, e);
	}
}
