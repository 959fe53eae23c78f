/*
 * Formats the caller's location for log lines as " [SimpleClass.method() : line]", read from a
 * fresh stack trace; getInstance shares one lazily built instance.
 */
package com.ralralor.Impl;

public class LogImpl {

	// lazy holder
	private static class LogImplHolder {
		private static final LogImpl instance = new LogImpl();
	}

	public LogImpl() {

	}

	public static LogImpl getInstance() {
		return LogImplHolder.instance;
	}

	public String getCallingClassInfo() {
		Throwable fakeException = new Throwable();
		StackTraceElement[] stackTrace = fakeException.fillInStackTrace().getStackTrace();

		int requiredFrames = 3;

		StringBuilder sb = new StringBuilder();

		if (requiredFrames > stackTrace.length) {
			sb.append(" [unknown]");
		} else {
			// Frame 0 is this method and 1 its caller, so 2 is whoever called that caller; e.g.
			// "a.b.Foo" trims to "Foo".
			String className = stackTrace[2].getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);

			sb.append(" [").append(className).append(".").append(stackTrace[2].getMethodName()).append("() : ").append(stackTrace[2].getLineNumber()).append("]");
		}

		return sb.toString();
	}
}
