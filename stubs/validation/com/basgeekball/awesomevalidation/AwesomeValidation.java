/*
 * Stand-in for AwesomeValidation (com.basgeekball.awesomevalidation), which no registry serves. It keeps the
 * fields added with addValidation(EditText, regex, message); validate() checks each field's whole text against its
 * pattern, puts the message on every failing field with EditText.setError (BASIC style), clears the error of the
 * fields that pass, and returns true only when every field passes (the focus is left where it is).
 * The library's other styles, overloads and range/custom validators are not here (the app does not call them).
 */
package com.basgeekball.awesomevalidation;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private static class Rule {
        final EditText field;
        final Pattern pattern;
        final String message;

        Rule(EditText field, Pattern pattern, String message) {
            this.field = field;
            this.pattern = pattern;
            this.message = message;
        }
    }

    private final ValidationStyle style;
    private final List<Rule> rules = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
        this.style = style;
    }

    public void addValidation(EditText editText, String regex, String errMsg) {
        rules.add(new Rule(editText, Pattern.compile(regex), errMsg));
    }

    public boolean validate() {
        boolean valid = true;
        for (Rule rule : rules) {
            if (rule.pattern.matcher(rule.field.getText().toString()).matches()) {
                rule.field.setError(null);
            } else {
                rule.field.setError(rule.message);
                valid = false;
            }
        }
        return valid;
    }
}
