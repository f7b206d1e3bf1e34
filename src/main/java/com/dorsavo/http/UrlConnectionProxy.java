/*
 * Marks a session as active by storing a URI under a fixed attribute key; storing null makes
 * isActive report false again.
 */
package com.dorsavo.http;

import java.net.URI;

import javax.servlet.http.HttpSession;

public class UrlConnectionProxy {
	
	public static void setActive(HttpSession s, URI u) {
		s.setAttribute("Reflector-Session-Uri", u);
	}
	
	public static boolean isActive(HttpSession s) {
		return s.getAttribute("Reflector-Session-Uri") != null;
	}
	
	
	public static void setInactive(HttpSession s) {
		s.setAttribute("Reflector-Session-Uri", null);
	}
}
