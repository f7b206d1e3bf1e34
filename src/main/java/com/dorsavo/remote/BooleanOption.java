/*
 * Restricts a setting to true or false; isTrue matches the stored value case-insensitively, so
 * TRUE counts.
 */
package com.dorsavo.remote;

class BooleanOption extends ValueListOption {
  BooleanOption(String name, boolean defaultValue) {
    super(name, defaultValue ? "true" : "false", "true", "false");
  }

  boolean isTrue(AbstractSettings s) {
    String value = s.getSetting(this);
    return value.equalsIgnoreCase("true");
  }
}
