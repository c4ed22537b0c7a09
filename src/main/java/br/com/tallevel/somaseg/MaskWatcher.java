package br.com.tallevel.somaseg;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats an EditText with a mask such as "###-###": each '#' takes the next typed character and
 * the other mask characters are inserted between them. Characters beyond the mask are kept, so
 * the mask does not limit the length.
 */
public class MaskWatcher implements TextWatcher {

    private final String mask;
    private boolean isRunning = false;

    public MaskWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // replace() below triggers afterTextChanged again; this flag stops that nested call.
        if (isRunning) {
            return;
        }

        // The typed characters, without the mask's own literals
        StringBuilder digitado = new StringBuilder();
        for (int i = 0; i < editable.length(); i++) {
            char c = editable.charAt(i);
            // A typed character that also appears as a literal in the mask is dropped. With
            // "###-###", a typed '-' is removed.
            if (c == '#' || mask.indexOf(c) < 0) {
                digitado.append(c);
            }
        }

        // A literal is written only when a typed character follows it, so deleting never gets
        // stuck on a separator.
        StringBuilder formatado = new StringBuilder();
        int pos = 0;
        // With mask "###-###", "1234" becomes "123-4" and "123" stays "123", with no trailing '-'.
        for (int i = 0; i < mask.length() && pos < digitado.length(); i++) {
            if (mask.charAt(i) == '#') {
                formatado.append(digitado.charAt(pos++));
            } else {
                formatado.append(mask.charAt(i));
            }
        }
        // Characters beyond the mask are appended: "1234567" becomes "123-4567".
        formatado.append(digitado, pos, digitado.length());

        // Text that is already formatted is left alone, so a normal edit costs one extra pass, not
        // a rewrite.
        if (!formatado.toString().equals(editable.toString())) {
            isRunning = true;
            editable.replace(0, editable.length(), formatado);
            isRunning = false;
        }
    }
}
