package org.galvivo.foundation;

/**
 * Logs through android.util.Log. The message is formatted with String.format only when arguments
 * are given, so a bare message may hold '%'.
 */
public final class Log {
	private Log() {}

	public static void d(String tag, String format, Object... args)
	{
		android.util.Log.d(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args)
	{
		android.util.Log.e(tag, format(format, args));
	}

	private static String format(String format, Object... args)
	{
		return (args == null || args.length == 0) ? format : String.format(format, args);
	}
}
