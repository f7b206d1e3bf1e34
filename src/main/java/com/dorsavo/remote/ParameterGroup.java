/*
 * Checks a map of parameter names to value arrays against a set of known parameters, which may be
 * nested in child groups. applyParams looks up each name with findParam and passes its first value
 * to that parameter's validate method. Null or empty value arrays and unknown names raise
 * SyntaxException.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;

import java.util.Map;

class ParameterGroup {

	final Parameter[] params;
	final ParameterGroup[] children;
	
	ParameterGroup(Parameter... params) {
		this.params = params;
		this.children = null;
	}
	
	/**
	 * Searches depth-first: this group's own params come first, then each child group in order,
	 * and the first parameter with an equal name wins.
	 */
	Parameter findParam(String name) {
		if (null != params) {
			for (final Parameter p : params) {
				if (p.name.equals(name)) return p;
			}
		}
		if (null != children) {
			for (final ParameterGroup c : children) {
			    Parameter p = c.findParam(name);
			    if (null != p) {
			        return p;
			    }
			}
		}

		return null;
	}
	
	void applyParams(Map<String,String[]> params) throws SyntaxException {
		// An empty key is skipped. Only the first element of each value array is checked, so {"x":
		// ["1", "2"]} validates "1" and ignores "2".
		for (String pName : params.keySet()) {
			if (pName.equals("")) {
				continue;
			}
			final String[] pValues = params.get(pName);
			if (pValues == null) {
			    throw new SyntaxException("Parameter has a null value: '" + pName + "'");
			}
			if (pValues.length == 0) {
			    throw new SyntaxException("Parameter has an empty value array: '" + pName + "'");
			}
			final String pValue = pValues[0];
			final Parameter p = findParam(pName);
			if (null == p) {
				throw new SyntaxException("Parameter unrecognized: '" + pName + "'='" + pValue + "'");
			}
			p.validate(pValue);
		}
	}
}
