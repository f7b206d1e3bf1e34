package com.dorsavo.http;

/**
 * Compact string cutters used by this package.
 */
class StringCutter {

	/**
	 * A missing separator returns the whole string.
	 */
	static String substringBefore(String s, String x) {
		int p = s.indexOf(x);
		return p == -1 ? s : s.substring(0, p);
	}
	
	/**
	 * A missing separator returns "", unlike substringBefore.
	 */
	static String substringAfter(String s, String x) {
		int p = s.indexOf(x);
		return p == -1 ? "" : s.substring(p + x.length(), s.length());
	}

}
