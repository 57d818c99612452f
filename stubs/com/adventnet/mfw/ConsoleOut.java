// Stand-in for the host framework's console writer: plain standard output.
package com.adventnet.mfw;

public class ConsoleOut {
	public static void print(String message) {
		System.out.print(message);
	}

	public static void println(String message) {
		System.out.println(message);
	}
}
