/*
 * Shows one remote session. onCreate looks up the connection's config on the application, sets up
 * the canvas, soft keys, composing text and red pen overlay, and then opens the session on a
 * background thread. Once the session is open, showSession hands it to the canvas, and a second
 * thread reads the remote's messages until the session fails, at which point end() shows a message
 * and leaves. Key and text input go out as X11 keysyms through the session's client. A result from
 * the settings screen reapplies orientation, local pointer and colour mode.
 */
package com.lanravex.android.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.asdoctor.R;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The remote screen of the connection named by the "controlSystemId" extra. The session is made
 * off the main thread; leaving closes it and returns controlSystemId.
 */
public class RemoteActivity extends Activity {
    private static final Logger log = Logger.getLogger(RemoteActivity.class);

    /**
     * The application must implement RemoteHost, or the cast in onCreate throws a
     * ClassCastException.
     */
    RemoteHost host;
    RemoteConfig config;
    String controlSystemId;
    /**
     * Set only by showSession, on the UI thread. It stays null while the session opens, so every
     * use below first checks it.
     */
    RemoteConnection connection;

    RemoteCanvas canvas;
    SoftKeyView softKeyView;
    RedPenView redPenView;
    TextView composingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (RemoteHost) getApplication();
        controlSystemId = getIntent().getStringExtra("controlSystemId");
        config = host.getConnection(controlSystemId);
        applyOrientation();

        setContentView(R.layout.remote);
        canvas = (RemoteCanvas) findViewById(R.id.remote_canvas);
        softKeyView = (SoftKeyView) findViewById(R.id.soft_key);
        softKeyView.setActivity(this);
        composingText = (TextView) findViewById(R.id.composing_text);
        redPenView = (RedPenView) findViewById(R.id.red_pen);
        redPenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return redPenView.handleTouch(event, v.getWidth(), v.getHeight(), event.getX(), event.getY());
            }
        });
        findViewById(R.id.red_pen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on is true when the pen is hidden, so each click toggles it. The drawing is
                // cleared before the pen is hidden, so the next use starts blank.
                boolean on = redPenView.getVisibility() != View.VISIBLE;
                if (!on) {
                    redPenView.clearCanvas();
                }
                redPenView.setVisibility(on ? View.VISIBLE : View.GONE);
                v.setSelected(on);
            }
        });
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult acts only on request code 2.
                startActivityForResult(new Intent(RemoteActivity.this, host.getMainActivityClass()), 2);
            }
        });

        // The views and listeners are already set up, so end() runs with the layout in place; no
        // session is opened.
        if (config == null) {
            end(R.string.remote_connect_failed);
            return;
        }
        Toast.makeText(this, R.string.remote_connecting, Toast.LENGTH_SHORT).show();
        // Opening connects a socket and polls with sleeps, which cannot run on the main thread.
        // The result comes back through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    final RemoteConnection session = host.createSession(config);
                    session.open();
                    // This only records the format; it goes out with the first update request made
                    // after showSession.
                    session.client.setPixelFormat(config.getColorMode());
                    session.client.setEncodings();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSession(session);
                        }
                    });
                } catch (IOException e) {
                    log.error("session", e);
                    endOnUiThread(R.string.remote_connect_failed);
                }
            }
        }.start();
    }

    private void showSession(final RemoteConnection session) {
        connection = session;
        // connection is set first, so onDestroy can also close it. A session that finishes opening
        // after the screen began to close is closed and never shown.
        if (isFinishing()) {
            session.close();
            return;
        }
        final RemoteCanvasLayer layer = canvas.start(session, config.isLocalPointer());
        new Thread() {
            @Override
            public void run() {
                try {
                    // processMessages loops until a read or decode fails, so it returns only by
                    // throwing. That ends the screen with the closed message.
                    layer.sendUpdate(true);
                    session.client.processMessages(layer);
                } catch (IOException e) {
                    log.info("session ended: " + e.getMessage());
                    endOnUiThread(R.string.remote_closed);
                }
            }
        }.start();
    }

    private void applyOrientation() {
        // Any stored value other than "portrait" or "landscape", including the default "auto",
        // leaves the orientation unspecified.
        String orientation = host.getPreferences().getString("preference_vnc_common_orientation", "auto");
        setRequestedOrientation("portrait".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : "landscape".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Sends the text as key presses, by X11 keysym (Unicode keysyms beyond Latin-1). */
    public void sendText(CharSequence text) {
        // The composing text is cleared even when there is no session to send to.
        updateComposing(null);
        if (connection == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Newline and tab map to Return and Tab. Other characters below 0x100 are their own
            // Latin-1 keysym; the rest get 0x01000000 added. For example, 'é' (0xe9) stays 0xe9
            // and '€' (0x20ac) becomes 0x010020ac.
            int keysym = c == '\n' ? KeyCodeTable.keyMap.get(0xff0d).keyValue
                    : c == '\t' ? KeyCodeTable.keyMap.get(0xff09).keyValue
                    : c < 0x100 ? c : 0x01000000 | c;
            // Each character is a press followed by a release. The first failed send drops the
            // rest of the text.
            try {
                connection.client.sendKeyEvent(keysym, 0, true);
                connection.client.sendKeyEvent(keysym, 0, false);
            } catch (IOException e) {
                log.warn("key: " + e.getMessage());
                return;
            }
        }
    }

    /** Shows the text that the keyboard is composing; null hides it. */
    public void updateComposing(CharSequence text) {
        composingText.setText(text);
        composingText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the settings screen started with request code 2 applies the
        // preferences.
        if (requestCode != 2 || resultCode != RESULT_OK) {
            return;
        }
        applyOrientation();
        SharedPreferences prefs = host.getPreferences();
        // Local pointer defaults to on when the preference was never stored.
        config.setLocalPointer(prefs.getBoolean("preference_vnc_common_local_pointer", true));
        // A missing or unknown colour mode leaves the config's format unchanged.
        ColorMode mode = ColorMode.fromPreferenceValue(prefs.getString("preference_vnc_common_colormode", null));
        if (mode != null) {
            config.setColorMode(mode.getRemoteValue());
        }
        // Before the session is shown there is no layer, so only the config takes the change.
        if (canvas.layer == null) {
            return;
        }
        canvas.setLocalPointer(config.isLocalPointer());
        // The new format is sent with the next update request.
        connection.client.setPixelFormat(config.getColorMode());
    }

    /**
     * Lets the background threads end the screen; end() must run on the UI thread.
     */
    private void endOnUiThread(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                end(messageId);
            }
        });
    }

    /** Ends the screen with a message, unless it is ending already. */
    void end(int messageId) {
        // Keeps a second end, for example from both the opening and reading threads, from showing
        // another message.
        if (isFinishing()) {
            return;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        leave();
    }

    private void leave() {
        if (connection != null) {
            connection.close();
        }
        // The result carries the id so the caller knows which connection ended; this happens even
        // when the session never opened.
        setResult(RESULT_OK, new Intent().putExtra("controlSystemId", controlSystemId));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Del and Enter are taken here. Every other key, Back included, gets the default
        // handling.
        return sendKey(keyCode, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return sendKey(keyCode, false) || super.onKeyUp(keyCode, event);
    }

    /** Sends the keyboard's Del and Enter keys on to the remote as BackSpace and Return; false for other keys. */
    private boolean sendKey(int keyCode, boolean down) {
        LabeledEntry key = keyCode == KeyEvent.KEYCODE_DEL ? KeyCodeTable.keyMap.get(0xff08)
                : keyCode == KeyEvent.KEYCODE_ENTER ? KeyCodeTable.keyMap.get(0xff0d) : null;
        if (key == null) {
            return false;
        }
        if (connection != null) {
            try {
                connection.client.sendKeyEvent(key.keyValue, 0, down);
            } catch (IOException e) {
                log.warn("key: " + e.getMessage());
            }
        }
        // Del and Enter are consumed even with no session, so they never reach the default
        // handling.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving by Back also closes the session and returns RESULT_OK, not the default cancel.
        leave();
    }

    @Override
    protected void onDestroy() {
        // Covers a destroy that did not go through leave().
        if (connection != null) {
            connection.close();
        }
        super.onDestroy();
    }
}
