/*
 * Returns color state lists and drawables for resource IDs. On API 23 and later, color state lists
 * come straight from the Context. On older releases the XML is inflated with the context's theme
 * and kept in a per-Context cache keyed by resource ID, and each entry is tagged with the
 * Configuration it was built under. A cache hit is returned only while that Configuration still
 * equals the current one; otherwise the entry is dropped and the list is inflated again. Plain
 * color resources and failed inflations fall through to ContextCompat.
 */
package app.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public final class ColorStateListLoader {

    /**
     * One reusable TypedValue per thread, so the type probe in isColorResource does not allocate
     * on each call.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<TypedValue>();
    /**
     * Weak keys let a Context be collected along with its cached lists; every access goes through
     * cacheLock because neither WeakHashMap nor SparseArray is synchronized.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> cache = new WeakHashMap<Context, SparseArray<ColorStateListEntry>>(0);
    private static final Object cacheLock = new Object();

    private static void addToCache(Context context, int resId, ColorStateList value) {
        synchronized(cacheLock) {
            SparseArray<ColorStateListEntry> entries = cache.get(context);
            if(entries == null) {
                entries = new SparseArray<ColorStateListEntry>();
                cache.put(context, entries);
            }

            // append replaces any entry already stored for this resId, so a re-inflated list
            // overwrites the stale one.
            entries.append(resId, new ColorStateListEntry(value, context.getResources().getConfiguration()));
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        // The platform method resolves themed color state lists from API 23, so the cache path
        // below runs only on older releases.
        if(Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        } else {
            ColorStateList csl = getCachedColorStateList(context, resId);
            if(csl != null) {
                return csl;
            } else {
                // A null here means the resource is a plain color or its XML failed to parse; such
                // results are never cached and go to ContextCompat on every call.
                csl = inflateColorStateList(context, resId);
                if(csl != null) {
                    addToCache(context, resId, csl);
                    return csl;
                } else {
                    return ContextCompat.getColorStateList(context, resId);
                }
            }
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized(cacheLock) {
            SparseArray<ColorStateListEntry> entries = cache.get(context);
            if(entries != null && entries.size() > 0) {
                ColorStateListEntry entry = entries.get(resId);
                if(entry != null) {
                    // For example, a list cached in portrait no longer matches after rotating to
                    // landscape, so it is removed and null sends the caller to re-inflate it.
                    if(entry.config.equals(context.getResources().getConfiguration())) {
                        return entry.colors;
                    }

                    entries.remove(resId);
                }
            }

            return null;
        }
    }

    private static TypedValue getTypedValue() {
        TypedValue typedValue = typedValueCache.get();
        if(typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }

        return typedValue;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        if(isColorResource(context, resId)) {
            // Null makes getColorStateList fall back to ContextCompat, which builds a list from a
            // single color.
            return null;
        } else {
            Resources r = context.getResources();
            XmlResourceParser parser = r.getXml(resId);

            try {
                // Passing the theme lets ?attr references inside the XML resolve against it.
                return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                return null;
            }
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    // True when the resource resolves to a plain color int rather than an XML file.
    private static boolean isColorResource(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // With resolveRefs set to true, references are followed, so an alias that points to a
        // color still counts as a color.
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs an inflated list with the Configuration it was built under, for the equality check on
     * lookup.
     */
    private static class ColorStateListEntry {
        final ColorStateList colors;
        final Configuration config;

        ColorStateListEntry(ColorStateList csl, Configuration config) {
            this.colors = csl;
            this.config = config;
        }
    }
}
