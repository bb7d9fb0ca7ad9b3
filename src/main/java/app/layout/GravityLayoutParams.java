/*
 * Layout parameters that carry a gravity value alongside the standard margins, set in code or read
 * from the GravityLayout gravity attribute in XML.
 */
package app.layout;

import com.lanravex.android.asdoctor.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class GravityLayoutParams extends ViewGroup.MarginLayoutParams {
    public int gravity = 0;

    /**
     * Defaults to wrap_content width and match_parent height.
     */
    public GravityLayoutParams(int gravity) {
        this(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
    }

    public GravityLayoutParams(int width, int height) {
        super(width, height);
        // The XML and generic-copy constructors leave gravity at 0, but this one starts at
        // START|CENTER_VERTICAL.
        this.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
    }

    public GravityLayoutParams(int width, int height, int desiredGravity) {
        super(width, height);
        this.gravity = desiredGravity;
    }

    public GravityLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.GravityLayout);
        this.gravity = a.getInt(R.styleable.GravityLayout_gravity, 0);
        // The TypedArray is recycled once the value has been read.
        a.recycle();
    }

    public GravityLayoutParams(ViewGroup.LayoutParams source) {
        // Only width and height come from a generic source; gravity stays 0.
        super(source);
    }

    public GravityLayoutParams(GravityLayoutParams source) {
        // The margin-aware superclass copy keeps margins, and gravity is copied next.
        super(source);
        this.gravity = source.gravity;
    }
}
