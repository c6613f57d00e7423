/*
 * Stand-in for the API gateway's com.vordel.trace.Trace, which the gateway that loads this jar
 * provides. It prints each line's level and message on standard output. It is compiled for the
 * build and tests only and is left out of the jar.
 */
package com.vordel.trace;

public class Trace {

	public static void debug(String msg) {
		System.out.println("DEBUG " + msg);
	}

	public static void info(String msg) {
		System.out.println("INFO " + msg);
	}

	public static void error(String msg) {
		System.out.println("ERROR " + msg);
	}

	public static void error(String msg, Throwable t) {
		error(msg);
		t.printStackTrace(System.out);
	}
}
