/*
 * Formats EditText input as it is typed: the text is stripped of separators and rebuilt from a
 * pattern in which each '#' takes the next remaining character and other pattern characters are
 * copied as literals. Each of the three TextWatcher factories writes the field itself and guards
 * against reacting to its own change. insert compares lengths with the previous result to tell
 * typing from deleting, insertV2 skips work while onKey's static flag records a delete key, and
 * insertBrazilianPhone picks its pattern from the character count.
 */
package br.com.obnera.app.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public abstract class Mask implements View.OnKeyListener {
    /**
     * Static, so one value is shared by every Mask instance and every insertV2 watcher.
     */
    private static boolean keyDel = false;

    /**
     * "(12) 3456-7890" becomes "1234567890"; letters, commas and other characters are kept and
     * fill '#' slots like digits.
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[)]", "").replaceAll("[\\s]", "");
    }

    public static TextWatcher insert(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            // True from the watcher's own setText until the onTextChanged call that setText
            // triggers, which only records the result in old and returns, so the rebuild does not
            // recurse.
            boolean isUpdating;
            String old = "";

            public void onTextChanged(CharSequence s, int start, int before,int count) {
                String str = unmask(s.toString());
                String mascara = "";
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // While growing, literals are always copied, so pattern "###.###" with "123"
                    // gives "123.". While shrinking, a literal is skipped once every input
                    // character is placed, so deleting from "1234" to "123" gives "123" and the
                    // separator is not put back.
                    if ((m != '#' && str.length() >= old.length())
                            || (m != '#' && str.length() < old.length() && str.length() != i))     {
                        mascara += m;
                        continue;
                    }
                    try {
                        mascara += str.charAt(i);
                    } catch (Exception e) {
                        // Running out of input ends the pattern, so the unused remainder is
                        // dropped.
                        break;
                    }
                    i++;
                }
                isUpdating = true;
                ediTxt.setText(mascara);
                // The cursor moves to the end even after an edit in the middle.
                ediTxt.setSelection(mascara.length());
            }

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

            public void afterTextChanged(Editable s) {}
        };
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        //identifica se a tecla foi uma delecao ou backspace
        if (keyCode == KeyEvent.KEYCODE_DEL)
            keyDel = true;
        else
            keyDel = false;
        return false;
    }

    public static TextWatcher insertV2(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            /**
             * Used to determine whether onTextChanged was triggered by a
             * self-change.
             */
            private boolean mSelfChange = false;

            /**
             * Used to determine whether afterTextChanged should stop formatting.
             */
            private boolean mStopFormatting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // While keyDel is set, all three callbacks do nothing, so deletions, separators
                // included, are left unformatted.
                if (!keyDel) {
                    if (!mSelfChange && !mStopFormatting && count > 0) {
                        if (hasSeparator(s, start, count)) {
                            // A separator was deleted.  Don't do anything.
                            stopFormatting();
                        }
                    }
                }

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!keyDel) {
                    if (!mSelfChange && !mStopFormatting && count > 0) {
                        if (hasSeparator(s, start, count)) {
                            // A separator was added.  Don't do anything.
                            stopFormatting();
                        }
                    }
                }
            }

            public synchronized void afterTextChanged(Editable s) {
                if (!keyDel) {
                    if (mStopFormatting) {
                        // Restart watching for changes
                        mStopFormatting = s.length() != 0;
                    } else {
                        if (!mSelfChange) {
                            String str = unmask(s.toString());
                            String mascara = "";
                            int i = 0;
                            // Empty text is left alone, so clearing the field leaves no lone
                            // literal.
                            if (str.length() != 0) {
                                // With "###.###-##", "12345" gives "123.45" and "123" gives
                                // "123.", since a literal is added before the unfilled '#' is
                                // reached.
                                for (char m : mask.toCharArray()) {
                                    if (m != '#') {
                                        mascara += m;
                                        continue;
                                    }
                                    try {
                                        mascara += str.charAt(i);
                                    } catch (Exception e) {
                                        break;
                                    }
                                    i++;
                                }

                                mSelfChange = true;
                                ediTxt.setText(mascara);
                                ediTxt.setSelection(mascara.length());
                                mSelfChange = false;
                            }
                        }
                    }
                }
            }

            private void stopFormatting() {
                mStopFormatting = true;
            }

            /**
             * Tests if there is a separator in the given range of text.
             */
            private boolean hasSeparator(CharSequence s, int start, int count) {
                // Returns false for every range, so in this watcher neither callback calls
                // stopFormatting.
                return false;
            }
        };
    }

    public static TextWatcher insertBrazilianPhone(final EditText ediTxt) {
        return new TextWatcher() {

            private boolean mSelfChange = false;
            private boolean mStopFormatting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Here count is the number of characters about to be replaced, so deleting a
                // separator switches formatting off and the user's edit is kept.
                if (!mSelfChange && !mStopFormatting && count > 0) {
                    if (hasSeparator(s, start, count)) {
                        // A separator was deleted.  Don't do anything.
                        stopFormatting();
                    }
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Here count is the number of characters just inserted, so typing or pasting a
                // separator also switches formatting off.
                if (!mSelfChange && !mStopFormatting && count > 0) {
                    if (hasSeparator(s, start, count)) {
                        // A separator was added.  Don't do anything.
                        stopFormatting();
                    }
                }
            }

            public synchronized void afterTextChanged(Editable s) {
                // Once off, formatting stays off until the field becomes empty; the next edit
                // after that is formatted again.
                if (mStopFormatting) {
                    // Restart watching for changes
                    mStopFormatting = s.length() != 0;
                } else {
                    if (!mSelfChange) {
                        String str = unmask(s.toString());
                        String mask = "(##) ####-####";
                        // Ten characters use the short pattern: "1123456789" becomes "(11)
                        // 2345-6789". Eleven use the long one, which adds a slot after the hyphen:
                        // "11987654321" becomes "(11) 9876-54321"; characters beyond eleven are
                        // dropped.
                        if (str.length() > 10) {
                            mask = "(##) ####-#####";
                        }
                        String mascara = "";
                        int i = 0;
                        if (str.length() != 0) {
                            for (char m : mask.toCharArray()) {
                                if (m != '#') {
                                    mascara += m;
                                    continue;
                                }
                                try {
                                    mascara += str.charAt(i);
                                } catch (Exception e) {
                                    break;
                                }
                                i++;
                            }

                            // Keeps the separators this watcher inserts from reaching hasSeparator
                            // in the nested callbacks and switching formatting off.
                            mSelfChange = true;
                            ediTxt.setText(mascara);
                            ediTxt.setSelection(mascara.length());
                            mSelfChange = false;
                        }
                    }
                }
            }

            private void stopFormatting() {
                mStopFormatting = true;
            }

            /**
             * Tests if there is a separator in the given range of text.
             */
            private boolean hasSeparator(CharSequence s, int start, int count) {
                for (int i = start; i < start + count; i++) {
                    char c = s.charAt(i);
                    // Only hyphens and parentheses count; deleting a space does not stop
                    // formatting.
                    if ((c == '-') || (c == '(') || (c == ')')) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
