/*
 * Path string helpers that split at the last separator; null input gives the text "null".
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

public class FileUtil {

	/**
	 * E.g. ('/', "a/b/c") gives "a/b"; no separator returns "null".
	 */
	public static String extractToLastToken(char separator, String in) {
		String out = "null";
		if (in == null)
			return out;
		int lastSlash = in.lastIndexOf(separator);
		if (lastSlash != -1) {
			out = in.substring(0, lastSlash);
		}
		return out;
	}

	/**
	 * Same split keeping the tail: "a/b/c" gives "c".
	 */
	public static String extractLastToken(char separator, String in) {
		String out = "null";

		if (in == null)
			return out;
		int lastSlash = in.lastIndexOf(separator);
		if (lastSlash != -1) {
			out = in.substring(lastSlash + 1, in.length());
		}
		return out;
	}
	
}
