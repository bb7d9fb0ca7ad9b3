package inflater;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Inflates a colour {@code <selector>}: each {@code <item>} gives android:color, an optional
 * android:alpha that scales the colour's alpha, and the states it stands for (a state set to
 * false is stored negated, as the framework does).
 */
public final class ColorStateListInflater {

    private static final int[] ITEM_ATTRS = {android.R.attr.color, android.R.attr.alpha};

    public static ColorStateList inflate(Resources r, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // skips to the root element
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + parser.getName());
        }

        int innerDepth = parser.getDepth() + 1;
        int[][] stateSpecs = new int[20][];
        int[] colors = new int[20];
        int count = 0;
        int depth;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }

            TypedArray a = theme == null ? r.obtainAttributes(attrs, ITEM_ATTRS)
                    : theme.obtainStyledAttributes(attrs, ITEM_ATTRS, 0, 0);
            int baseColor = a.getColor(0, Color.MAGENTA);
            float alphaMod = a.getFloat(1, 1.0f);
            a.recycle();

            int[] stateSpec = new int[attrs.getAttributeCount()];
            int j = 0;
            for (int i = 0; i < stateSpec.length; i++) {
                int stateResId = attrs.getAttributeNameResource(i);
                if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha) {
                    stateSpec[j++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                }
            }

            if (count == colors.length) {
                colors = Arrays.copyOf(colors, count * 2);
                stateSpecs = Arrays.copyOf(stateSpecs, count * 2);
            }
            int alpha = Math.round(Color.alpha(baseColor) * alphaMod);
            colors[count] = (baseColor & 0xFFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
            stateSpecs[count] = StateSet.trimStateSet(stateSpec, j);
            count++;
        }

        return new ColorStateList(Arrays.copyOf(stateSpecs, count), Arrays.copyOf(colors, count));
    }
}
