package com.dorsavo.remote;

/**
 * Form input type names.
 */
class FormInputTypes {

  /** An <i>input type</i> for a button. */
  public static String BUTTON_TYPE = "button";

  /** An <i>input type</i> for a radio button. */
  public static String RADIO_TYPE = "radio";

}
