/*
 * Stand-in for AwesomeValidation's ValidationStyle (the library is not served by any registry). Only BASIC, the
 * style the app uses: the message of a failed field goes to EditText.setError on that field.
 */
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
