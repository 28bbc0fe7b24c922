/*
 * Formats an EditText as an amount with two decimals while the user types, treating every digit
 * entered as cents. It does this by re-writing the whole field from its digits after each change.
 */
package com.example.admpedidos;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Locale;

public class DecimalMaskUtil {

    // Os dígitos digitados valem centavos: 1, 2, 3 mostram 0,01, 0,12, 1,23 (formato do local padrão)
    public static void applyMask(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry. The setText call inside afterTextChanged fires this watcher
            // again, and this flag makes that nested call return at once.
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isEditing) return;
                String texto = s.toString().replaceAll("[^\\d]", ""); // Remove tudo que não for número
                // If no digits remain, for example in an empty field or one holding only
                // separators, the text is left as it is.
                if (texto.isEmpty()) return;

                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                format.setMinimumFractionDigits(2);
                format.setMaximumFractionDigits(2);
                // Example: the digits 12345 give 12345 / 100 = 123.45, shown as "123.45" in an
                // English locale. The default format also groups thousands, so 123456 becomes
                // "1,234.56".
                String formatado = format.format(Double.parseDouble(texto) / 100);

                isEditing = true;
                editText.setText(formatado);
                // Puts the cursor at the end, so the next digit is appended and shifts the value
                // left by one place.
                editText.setSelection(formatado.length());
                isEditing = false;
            }
        });
    }
}
