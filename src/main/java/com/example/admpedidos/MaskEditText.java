/*
 * Formats an EditText as the user types by inserting mask separators around its digits. For the
 * field with id txtCpf it applies a CPF mask, or a CNPJ mask once past 11 digits; any other field
 * gets a 10- or 11-digit phone mask. Because setText re-enters the watcher, an isUpdating flag
 * lets the nested call only record the digit count. Separators are added only while the digit
 * count grows, so deleting leaves bare digits.
 */
package com.example.admpedidos;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskEditText {

    /**
     * Each '#' is a digit slot; every other character is a separator.
     */
    private static final String CNPJ_MASK = "##.###.###/####-##";
    private static final String CPF_MASK = "###.###.###-##";
    private static final String PHONE_MASK_10 = "(##) ####-####";
    private static final String PHONE_MASK_11 = "(##) #####-####";
    private static final int CPF_LENGTH = 11;
    private static final int CNPJ_LENGTH = 14;

    /**
     * Strips every non-digit, e.g. "(11) 9" becomes "119".
     */
    public static String unmask(String s) {
        return s.replaceAll("[^\\d]", "");
    }

    public static TextWatcher insert(final EditText editText) {
        return new TextWatcher() {
            // Set just before setText so the nested onTextChanged call records oldDigits and
            // returns instead of reformatting again.
            boolean isUpdating;
            // Digits seen at the last update, compared with the new count to tell typing from
            // deleting.
            String oldDigits = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String digits = unmask(s.toString());
                String mask;

                if (editText.getId() == R.id.txtCpf) {
                    if (digits.length() <= CPF_LENGTH)
                        mask = CPF_MASK;
                    else mask = CNPJ_MASK;
                } else {
                    if (digits.length() <= 10)
                        mask = PHONE_MASK_10;
                    else mask = PHONE_MASK_11;
                }

                String formatted = "";
                if (isUpdating) {
                    oldDigits = digits;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (int m = 0; m < mask.length(); m++) {
                    // When shrinking or equal, separator slots also take digits. So "123.4" minus
                    // a digit gives digits "123" and the text "123".
                    if (mask.charAt(m) != '#' && digits.length() > oldDigits.length()) {
                        formatted += mask.charAt(m);
                        continue;
                    }
                    // charAt throws once the digits run out, ending the loop; digits beyond the
                    // mask's slots are dropped.
                    try {
                        formatted += digits.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                editText.setText(formatted);
                editText.setSelection(formatted.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No need to implement this method
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No need to implement this method
            }
        };
    }
}
