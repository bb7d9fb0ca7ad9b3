package com.lanravex.android.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ExpandableListView;

import com.lanravex.android.asdoctor.GApplication;
import com.lanravex.android.asdoctor.R;
import com.lanravex.android.asdoctor.Stubs;
import com.lanravex.android.asdoctor.SystemListActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.RelayStub;

/**
 * The remote screen, begun behind the licence check: the state the login's success branch sets,
 * then the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteActivityTest {
    /**
     * The id of Reception PC, the online system at flat position 1 of the list.
     */
    static final String RECEPTION = "3F2504E0-4F89-11D3-9A0C-0305E82C3301";
    /** The stand-in's banner colour (0x1E3A5F) as 8-bit true colour (C24bitLow) gives it back. */
    static final int BANNER_LOW = 0xFF244855;

    RelayStub relay;
    GApplication app;
    SystemListActivity list;

    @Before
    public void setUp() throws Exception {
        Stubs.web();
        relay = Stubs.relay();
        relay.events.clear();
        app = (GApplication) RuntimeEnvironment.getApplication();
        app.setWebSessionId("SESSION1");
        app.setCpCode("DEMO");
        app.setUserId("tech");
        app.setSystemId("0F8FAD5B-D9CB-469F-A165-70867728950E");
        app.getState().setAgentServerHost("127.0.0.1");
        app.getState().setAgentServerPort(relay.agentPort());
        app.getState().setRelayServerHost("127.0.0.1");
        app.getState().setRelayServerPort(relay.relayPort());
        app.setRedpenRemoteUrl("http://redpen.example/remote");
        app.setRedpenVersion(3);
    }

    /**
     * Written to the default preferences, which the remote screen reads when it opens.
     */
    void setLocalPointer(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_vnc_common_local_pointer", on).commit();
    }

    /** Taps the system at the flat position of the list; returns the intent it started, if any. */
    Intent tapInList(int position) throws Exception {
        // A fresh list is built on each call and waited on until its groups arrive, so the tap
        // hits a loaded row.
        list = Robolectric.setupActivity(SystemListActivity.class);
        ExpandableListView listView = list.findViewById(R.id.system_list);
        Stubs.waitFor(() -> listView.getExpandableListAdapter().getGroupCount() > 0);
        listView.performItemClick(null, position, 0);
        Stubs.waitFor(() -> true);
        // Returns null when the tap was refused and nothing was started.
        return shadowOf(list).getNextStartedActivity();
    }

    RemoteActivity openReception() throws Exception {
        Intent intent = tapInList(1);
        assertEquals(RECEPTION, intent.getStringExtra("controlSystemId"));
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().windowFocusChanged(true).get();
        // Waits until the layer exists and the first picture has painted the banner at (10,10).
        Stubs.waitFor(() -> remote.canvas.layer != null && remote.canvas.layer.pixelAt(10, 10) == BANNER_LOW);
        return remote;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is recycled once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The key events the stand-in printed, a line each. */
    String keyEvents() {
        // Removes each line that does not start with "key", its newline included, then trims what
        // is left.
        return String.join("\n", relay.events).replaceAll("(?m)^(?!key).*\n?", "").trim();
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) throws Exception {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Four equal steps; for example, from (200,300) to (100,260) the moves go to (175,290),
        // (150,280), (125,270) and (100,260) before the up.
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void tapClicksWhereTappedAndTheMarkShows() throws Exception {
        setLocalPointer(false);
        RemoteActivity remote = openReception();
        // Without the local pointer the window starts unpanned, so a tapped screen point is also
        // the remote point.
        assertEquals(0, remote.canvas.layer.offsetX);
        tap(remote.canvas, 50, 100);
        // 0xFFFFFF00 is opaque yellow, the mark expected at the tapped pixel.
        Stubs.waitFor(() -> relay.events.contains("click at 50,100") && remote.canvas.layer.pixelAt(50, 100) == 0xFFFFFF00);
    }

    @Test
    public void aQuickSecondTapClicksToo() throws Exception {
        setLocalPointer(false);
        RemoteActivity remote = openReception();
        tap(remote.canvas, 60, 300);
        // Lets 120 ms of main-looper time pass between the taps; the second tap must still send
        // its own click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        tap(remote.canvas, 130, 330);
        Stubs.waitFor(() -> relay.events.contains("click at 60,300") && relay.events.contains("click at 130,330"));
    }

    static Bitmap drawn(RemoteCanvas canvas) {
        // A fresh ARGB bitmap the size of the canvas, drawn into directly.
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean whole(Bitmap picture) {
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        // True when no pixel is opaque black.
        return Arrays.stream(pixels).noneMatch(pixel -> pixel == Color.BLACK);
    }

    @Test
    public void theLocalPointerIsDrawnCentredOnThePointItClicks() throws Exception {
        setLocalPointer(true);
        RemoteActivity remote = openReception();
        remote.canvas.setLocalPointer(false);
        // the whole picture first: it holds no black, the layer's colour until a picture arrives
        Stubs.waitFor(() -> whole(drawn(remote.canvas)));
        // Two drawings of the same frame, without and with the local pointer. The pixels that
        // differ between them give the pointer image's bounding box.
        Bitmap without = drawn(remote.canvas);
        remote.canvas.setLocalPointer(true);
        Bitmap with = drawn(remote.canvas);
        int left = with.getWidth(), top = with.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < with.getHeight(); y++) {
            for (int x = 0; x < with.getWidth(); x++) {
                if (with.getPixel(x, y) != without.getPixel(x, y)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        tap(remote.canvas, 10, 10);
        // The tap is away from the pointer, yet the click must go to the box's centre:
        // ((left+right)/2, (top+bottom)/2).
        String click = "click at " + (left + right) / 2 + "," + (top + bottom) / 2;
        Stubs.waitFor(() -> relay.events.stream().anyMatch(e -> e.startsWith("click at")));
        assertTrue(relay.events + " " + click, relay.events.contains(click));
    }

    @Test
    public void dragPansTheWindowOverTheRemoteScreen() throws Exception {
        setLocalPointer(false);
        RemoteActivity remote = openReception();
        WindowLayer layer = remote.canvas.layer;
        // The window moves opposite to the finger: dragging 100 left and 40 up gives offsets of
        // 100 and 40.
        drag(remote.canvas, 200, 300, 100, 260);
        assertEquals(100, layer.offsetX);
        assertEquals(40, layer.offsetY);
        // the banner's last rows now stand at the top, the picture under them
        Stubs.waitFor(() -> layer.pixelAt(110, 45) == BANNER_LOW && layer.pixelAt(110, 70) != BANNER_LOW);
        // Panning sends no pointer events to the remote.
        assertFalse(relay.events.stream().anyMatch(e -> e.startsWith("pointer")));
    }

    @Test
    public void localPointerShowsAndADragMovesItAndTheRemoteMouse() throws Exception {
        setLocalPointer(true);
        RemoteActivity remote = openReception();
        RemoteCanvas canvas = remote.canvas;
        assertTrue(canvas.pan.isCursorVisible());
        int x = canvas.cursorX;
        int y = canvas.cursorY;
        // With the local pointer, the cursor follows the finger's movement: a drag of (-30,-20)
        // moves it by the same amount, and the remote gets a pointer move with no buttons pressed.
        drag(canvas, 200, 200, 170, 180);
        assertEquals(x - 30, canvas.cursorX);
        assertEquals(y - 20, canvas.cursorY);
        Stubs.waitFor(() -> relay.events.contains("pointer " + (x - 30) + "," + (y - 20) + " buttons 0"));
        // A tap elsewhere clicks at the cursor, not at the tapped point.
        tap(canvas, 10, 10);
        Stubs.waitFor(() -> relay.events.contains("click at " + (x - 30) + "," + (y - 20)));
    }

    @Test
    public void typedLatinHangulAndBackspaceReachTheRemote() throws Exception {
        RemoteActivity remote = openReception();
        InputConnection input = remote.softKeyView.onCreateInputConnection(new EditorInfo());
        // Composing "a", then "ab", then committing "ab" yields a and b once each.
        input.setComposingText("a", 1);
        input.setComposingText("ab", 1);
        input.commitText("ab", 1);
        // Composing "x" and then clearing it sends x, followed by a backspace (0xff08) that
        // removes it.
        input.setComposingText("x", 1);
        input.setComposingText("", 1);
        input.setComposingText("한", 1);
        // While composing, the Hangul syllable shows locally in composingText; after the commit
        // that view hides and the syllable is sent once.
        assertEquals("한", remote.composingText.getText().toString());
        input.commitText("한", 1);
        assertEquals(View.GONE, remote.composingText.getVisibility());
        Stubs.waitFor(() -> relay.events.contains("key up 0x100d55c '한'"));
        // 0x100d55c is 0x1000000 plus U+D55C, the code point of '한'.
        assertEquals("key down 0x61 'a'\nkey up 0x61 'a'\nkey down 0x62 'b'\nkey up 0x62 'b'\n"
                + "key down 0x78 'x'\nkey up 0x78 'x'\nkey down 0xff08 \nkey up 0xff08 \n"
                + "key down 0x100d55c '한'\nkey up 0x100d55c '한'", keyEvents());
    }

    @Test
    public void delAndEnterKeysFromTheKeyboardReachTheRemote() throws Exception {
        RemoteActivity remote = openReception();
        InputConnection input = remote.softKeyView.onCreateInputConnection(new EditorInfo());
        // DEL is expected to arrive as 0xff08 and ENTER as 0xff0d, each as one down and one up.
        int flags = KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE; // as keyboards send them
        for (int code : new int[] {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER}) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                input.sendKeyEvent(new KeyEvent(now, now, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags));
            }
        }
        Stubs.waitFor(() -> relay.events.contains("key up 0xff0d "));
        assertEquals("key down 0xff08 \nkey up 0xff08 \nkey down 0xff0d \nkey up 0xff0d", keyEvents());
    }

    @Test
    public void redPenDrawsOverTheScreenWithoutTouchingTheRemote() throws Exception {
        RemoteActivity remote = openReception();
        remote.findViewById(R.id.red_pen_btn).performClick();
        assertEquals(View.VISIBLE, remote.redPenView.getVisibility());
        // The red pen's bitmap appears only after the view is set up, hence the wait before
        // drawing.
        Stubs.waitFor(() -> remote.redPenView.bitmap != null);
        drag(remote.redPenView, 20, 20, 120, 120);
        assertEquals(Color.RED, remote.redPenView.bitmap.getPixel(70, 70));
        // Gives any stray pointer events time to reach the relay before checking that there are
        // none.
        Thread.sleep(200);
        assertFalse(relay.events.stream().anyMatch(e -> e.startsWith("pointer")));
    }

    @Test
    public void eachColourModeAsksForItsOwnPixelFormat() throws Exception {
        RemoteActivity remote = openReception();
        // The default mode asks for 8-bit true colour, with channel maxima 7, 7 and 3.
        assertTrue(relay.events.contains("pixel format 8 bits true colour 7/7/3"));
        String[][] modes = {{"C24bitHigh", "pixel format 32 bits true colour 255/255/255"},
                {"C24bitMedium", "pixel format 16 bits true colour 31/63/31"}, {"C256", "pixel format 8 bits colour map"}};
        for (String[] mode : modes) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_vnc_common_colormode", mode[0]).commit();
            remote.findViewById(R.id.settings_btn).performClick();
            Intent settings = shadowOf(remote).getNextStartedActivityForResult().intent;
            assertEquals(app.getMainActivityClass().getName(), settings.getComponent().getClassName());
            // Returning RESULT_OK from settings makes the screen reread the colour mode and ask
            // for that mode's pixel format.
            shadowOf(remote).receiveResult(settings, Activity.RESULT_OK, new Intent());
            Stubs.waitFor(() -> relay.events.contains(mode[1]));
            if (mode[0].equals("C24bitHigh")) {
                // At 32 bits the banner comes back unchanged as 0x1E3A5F.
                Stubs.waitFor(() -> remote.canvas.layer.pixelAt(10, 10) == 0xFF1E3A5F);
            }
        }
        // the 256-colour map's nearest colour to the banner
        Stubs.waitFor(() -> remote.canvas.layer.pixelAt(10, 10) == 0xFF333366);
    }

    @Test
    public void backClosesTheSessionAndTheListDropsTheConnection() throws Exception {
        RemoteActivity remote = openReception();
        // The application keeps each open connection by system id.
        assertTrue(app.getConnections().containsKey(RECEPTION));
        remote.onBackPressed();
        assertTrue(remote.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(remote).getResultCode());
        Intent result = shadowOf(remote).getResultIntent();
        // Handing the remote screen's result back to the list removes the connection.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertFalse(app.getConnections().containsKey(RECEPTION));
    }

    @Test
    public void offlineSystemAndLicenceFlagAreRefused() throws Exception {
        // Position 2 is Accounting, which is offline, so nothing starts.
        assertNull(tapInList(2));
        assertEquals("Accounting is offline.", ShadowToast.getTextOfLatestToast());
        // With the debug flag set, even the online system is refused with the licence message.
        app.setDebugMode(true);
        assertNull(tapInList(1));
        assertEquals(app.getString(R.string.licenseover), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStandInThatIsNotRunningEndsWithAMessage() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.getState().setAgentServerPort(closedPort);
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, tapInList(1)).setup().get();
        Stubs.waitFor(remote::isFinishing);
        assertEquals(app.getString(R.string.remote_connect_failed), ShadowToast.getTextOfLatestToast());
        // The result still carries the system id so the list can tell which system ended.
        assertEquals(RECEPTION, shadowOf(remote).getResultIntent().getStringExtra("controlSystemId"));
    }
}
