package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;

import java.util.Arrays;

/**
 * A ValueListOption has one string value from a list of enumerated values
 */
class ValueListOption extends Parameter {
  final String[] allowedValues;

  /**
   * The default value is not checked against the list here. An empty list rejects every value.
   */
  ValueListOption(String name, String defaultValue, String... allowedValues) {
    super(name, defaultValue);
    // Implement validity by the list of allowed values
    this.allowedValues = allowedValues;
  }

  @Override
  void validate(String v) throws SyntaxException {
    // Matched ignoring case, so "TRUE" passes for a BooleanOption. A null value never matches and
    // throws.
    for (String element : allowedValues) {
      if (element.equalsIgnoreCase(v)) {
        return;
      }
    }
    throw new SyntaxException("Illegal value for '" + name
        + "': it must be one of " + Arrays.toString(allowedValues));
  }
}
