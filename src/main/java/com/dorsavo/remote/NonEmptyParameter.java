package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;

/**
 * Utility to check for an empty parameter value if required.<br>
 */
class NonEmptyParameter
    extends Parameter {
  final boolean allowEmpty;

  /**
   * Constructor<br>
   * 
   * @param name         Parameter name
   * @param defaultValue Default value
   * @param alloWEmpty   Allow an empty value or not
   */
  public NonEmptyParameter(String name, String defaultValue,
      boolean alloWEmpty) {
    super(name, defaultValue);
    this.allowEmpty = alloWEmpty;
  }

  /**
   * Check if parameter can be empty<br>
   * 
   * @throws SyntaxException if the parameter is empty<br>
   */
  @Override
  void validate(String value) throws SyntaxException {
    // Both null and "" are rejected only when allowEmpty is false. A whitespace-only value such as
    // " " still passes.
    if ((value == null || value.equals("")) && !allowEmpty) {
      throw new SyntaxException(
          "Parameter '" + name + "' must not be empty");
    }
  }
}
