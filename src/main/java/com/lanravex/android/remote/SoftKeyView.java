/*
 * Acts as an invisible text editor that receives soft-keyboard input and forwards it to the remote
 * side through the RemoteActivity set by setActivity. A touch release forces the keyboard open,
 * and the IME then talks to a single SoftKeyInputConnection. Non-Hangul composing text is sent one
 * character at a time as it grows, with a backspace key when it shrinks, while Hangul composing
 * text is handed to updateComposing and sent only on commit. lastText links the two callbacks so
 * committed text already sent while composing is not sent twice.
 */
package com.lanravex.android.remote;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SoftKeyView extends View {

    private static final Logger log = Logger.getLogger(SoftKeyView.class);

    public static Map<String, Integer> keyCodes;

    static {
        keyCodes = new HashMap<String, Integer>();
        keyCodes.put("ㅂ", 45);
        keyCodes.put("ㅈ", 51);
        keyCodes.put("ㄷ", 33);
        keyCodes.put("ㄱ", 46);
        keyCodes.put("ㅅ", 48);
        keyCodes.put("ㅛ", 53);
        keyCodes.put("ㅕ", 49);
        keyCodes.put("ㅑ", 37);
        keyCodes.put("ㅐ", 43);
        keyCodes.put("ㅔ", 44);
    }

    SoftKeyInputConnection inputConnection;

    RemoteActivity activity;

    public SoftKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.actionLabel = null;
        outAttrs.label = "";
        // Requests URI-style text input without a fullscreen extract editor or an action key.
        outAttrs.inputType = InputType.TYPE_TEXT_VARIATION_URI;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;

        // One connection is reused for every IME binding, so lastText carries over between them.
        if (inputConnection == null) {
            inputConnection = new SoftKeyInputConnection(this);
        }

        return inputConnection;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if(event.getAction() == MotionEvent.ACTION_UP) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }
        // Always consumes the event, whatever its action.
        return true;
    }

    public void setActivity(Activity activity) {
        // The cast throws ClassCastException for any other Activity type; activity must be set
        // before input arrives, as both input callbacks use it.
        this.activity = (RemoteActivity)activity;
    }

    public class SoftKeyInputConnection extends BaseInputConnection {

        private SpannableStringBuilder editable;

        /**
         * Matches any text containing at least one Hangul jamo or syllable anywhere in it.
         */
        Pattern hangulPattern = Pattern.compile(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");
        CharSequence lastText = "";

        public SoftKeyInputConnection(View targetView) {
            super(targetView, true);

            editable = (SpannableStringBuilder) Editable.Factory.getInstance()
                    .newEditable("");
        }

        @Override
        public boolean beginBatchEdit() {
            return super.beginBatchEdit();
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            log.info("commitText >> [" + text + "] newCursorPosition:" + newCursorPosition
                    + " lastString:[" + lastText + "]");

            if(text.length() != 0) {
                // Skips text equal to the last composing text, because setComposingText already
                // sent it character by character; composed Hangul is sent only here.
                if (lastText.toString().equals(text.toString()) && !hangulPattern.matcher(text).matches()) {
                    log.debug("skip.................................");
                } else {
                    activity.sendText(text);
                }
            }

            // Resetting lastText means the next composition starts from empty, so its first
            // character is sent.
            this.lastText = "";

            return false;
        }

        @Override
        public boolean endBatchEdit() {
            return super.endBatchEdit();
        }

        @Override
        public Editable getEditable() {
            return editable;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            log.info("setComposingText >> " + text + " newCursorPosition:" + newCursorPosition
                    + " lastString:[" + lastText + "]");

            if(!hangulPattern.matcher(text).matches()) {
                // Growth or equal length sends only the last character, e.g. going from "ab" to
                // "abc" sends "c"; a shorter or empty text sends one backspace press and release.
                if(text.length() > 0 && this.lastText.length() <= text.length()) {
                    CharSequence newText = text.subSequence(text.length()-1, text.length());
                    activity.sendText(newText);

                }
                else {
                    // backspace
                    int keyCode = KeyCodeTable.keyMap.get(65288).keyValue;
                    // The backspace code comes from KeyCodeTable; send failures are only printed
                    // and the composition goes on.
                    try {
                        activity.connection.client.sendKeyEvent(keyCode, 0, true);
                        activity.connection.client.sendKeyEvent(keyCode, 0, false);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {

                activity.updateComposing(text);
            }

            // Stored in both branches so commitText and the next setComposingText can compare
            // against it.
            this.lastText = text;

            return false;
        }
    }
}
