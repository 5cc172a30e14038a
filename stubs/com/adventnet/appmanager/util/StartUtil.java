package com.adventnet.appmanager.util;

/**
 * Host API stand-in: start-up messages go to the console.
 */
public class StartUtil {

	public static void printStr(String message) {
		System.out.println(message);
	}
}
