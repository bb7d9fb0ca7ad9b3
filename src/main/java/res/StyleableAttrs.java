package res;

import com.lanravex.android.asdoctor.R;

/**
 * The app's styleables under the names that the layout helpers read.
 */
public final class StyleableAttrs {
    public static final int[] GravityLayout = R.styleable.GravityLayout;
    public static final int GravityLayout_gravity = R.styleable.GravityLayout_gravity;
}
