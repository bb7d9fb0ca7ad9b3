package compat;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * The framework's own colour state list, for what the app's inflater does not take.
 */
public class ColorStateListFallback {

    public static ColorStateList getDefault(Context context, int resId) {
        return context.getResources().getColorStateList(resId);
    }
}
