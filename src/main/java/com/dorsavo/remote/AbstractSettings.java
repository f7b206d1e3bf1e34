/*
 * Keeps the name-to-values map it is given and hands it once, during construction, to a
 * ParameterGroup's applyParams, which may throw SyntaxException. It then answers single-setting
 * lookups by parameter name.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;

import java.util.Map;

/**
 * Abstract settings read from a map of names to value arrays.
 */
abstract class AbstractSettings {
	final Map<String, String[]> settingsMap;
	final ParameterGroup resolver;

	AbstractSettings(Map<String, String[]> headers, Parameter... parameters) throws SyntaxException {
		this (headers, new ParameterGroup(parameters)); }

	AbstractSettings(Map<String, String[]> headers, ParameterGroup controlParams) throws SyntaxException {
		this.settingsMap = headers;
		this.resolver = controlParams;
		resolver.applyParams(headers);
	}

	String getSetting(Parameter p) {
		String[] ss = settingsMap.get(p.name);
		// Only the first value of a repeated name is used, and a name that is absent yields
		// p.defaultValue. Any stored array is assumed to hold at least one element.
		return ss == null? p.defaultValue: ss[0];
	}
}
