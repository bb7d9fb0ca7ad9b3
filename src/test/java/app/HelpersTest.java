/*
 * Robolectric tests, each independent, for helper classes used elsewhere. They cover colour and
 * drawable loading, including the loader's older inflation path called through reflection, and
 * layout parameters read from an attribute set. They also check the accessibility record's maximum
 * scroll and how AppLogger applies the level, tag and additive setting from its builder.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import app.color.ColorStateListLoader;
import app.layout.GravityLayoutParams;
import com.lanravex.android.asdoctor.R;
import compat.AccessibilityRecordCompat;
import logging.AppLogger;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The helpers that other code calls, and the logging set-up. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    Context context = RuntimeEnvironment.getApplication();

    /**
     * Default, not enabled (a negative attribute means the state is absent), pressed, selected and
     * window not focused: the states on which both lists must agree.
     */
    static final int[][] STATES = {{}, {-android.R.attr.state_enabled}, {android.R.attr.state_pressed},
            {android.R.attr.state_selected}, {-android.R.attr.state_window_focused}};

    /**
     * Calls the loader's static inflateColorStateList by name, passing the context and the
     * resource id, and returns its result.
     */
    ColorStateList inflateBefore23(int resId) {
        return ReflectionHelpers.callStaticMethod(ColorStateListLoader.class, "inflateColorStateList",
                ClassParameter.from(Context.class, context), ClassParameter.from(int.class, resId));
    }

    @Test
    public void colourStateListsAndDrawablesLoad() {
        assertEquals(0xFF285383, ColorStateListLoader.getColorStateList(context, R.color.list_item_press).getDefaultColor());
        ColorStateList framework = ColorStateListLoader.getColorStateList(context, android.R.color.primary_text_light);
        assertTrue(framework.isStateful());

        // the path taken before API 23: plain colours go to the fallback, selectors to the inflater
        assertNull(inflateBefore23(R.color.list_item_press));
        ColorStateList inflated = inflateBefore23(android.R.color.primary_text_light);
        for (int[] state : STATES) {
            // The fallbacks differ, 0 and 1, so a state that only one of the lists resolves makes
            // the comparison fail instead of matching by accident.
            assertEquals(framework.getColorForState(state, 0), inflated.getColorForState(state, 1));
        }

        assertTrue(ColorStateListLoader.getDrawable(context, R.drawable.button_background) instanceof StateListDrawable);
        assertTrue(ColorStateListLoader.getDrawable(context, R.drawable.as_restore_blue) instanceof BitmapDrawable);
    }

    @Test
    public void gravityLayoutParamsReadTheirXmlAttributes() {
        // Attribute values are given as raw strings, as in layout XML; 4px parses to exactly 4
        // pixels whatever the density, and the gravity flags combine through |.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "match_parent")
                .addAttribute(android.R.attr.layout_marginLeft, "4px")
                .addAttribute(R.attr.gravity, "center_vertical|end")
                .build();
        GravityLayoutParams params = new GravityLayoutParams(context, attrs);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.END, params.gravity);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(4, params.leftMargin);
    }

    @Test
    public void accessibilityRecordTakesMaxScroll() {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        AccessibilityRecordCompat.setMaxScrollX(event, 40);
        AccessibilityRecordCompat.setMaxScrollY(event, 70);
        // Reading the values back through the platform's own getters shows that the compat setters
        // reached the event.
        assertEquals(40, event.getMaxScrollX());
        assertEquals(70, event.getMaxScrollY());
    }

    @Test
    public void loggerTakesEverySettingOfItsBuilder() {
        // An extra appender on the root before the first init; with additive on, init adds its
        // appender without resetting.
        Logger.getRootLogger().addAppender(new ConsoleAppender());
        AppLogger.init(context, new AppLogger.LoggerConfigBuilder("tag-a").setLevel(Level.WARN).setAdditive(true));
        assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
        // Cleared so that only entries logged from here on are counted for either tag.
        ShadowLog.clear();
        // Without additive the configuration is reset first, which removes the console and tag-a
        // appenders, so only tag-b receives later events.
        AppLogger.init(context, new AppLogger.LoggerConfigBuilder("tag-b").setLevel(Level.WARN).setAdditive(false));
        Logger logger = Logger.getLogger(HelpersTest.class);
        // INFO is below the WARN level set on the root, so it is dropped.
        logger.info("dropped");
        logger.warn("kept");
        assertTrue(ShadowLog.getLogsForTag("tag-a").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("tag-b").size());
        // The layout's %c{1} keeps only the last part of the logger name, here the class's simple
        // name, in brackets before the message.
        assertEquals("[HelpersTest] kept", ShadowLog.getLogsForTag("tag-b").get(0).msg);
        // A level of WARN or above but below ERROR maps to Log.WARN.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("tag-b").get(0).type);
    }
}
