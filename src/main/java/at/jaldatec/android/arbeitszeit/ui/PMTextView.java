/*
 * A TextView that applies the bundled bold font from assets in every constructor. The font is
 * skipped in the layout editor, where isInEditMode is true.
 */
package at.jaldatec.android.arbeitszeit.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import at.jaldatec.android.arbeitszeit.R;

public class PMTextView extends TextView {

    private String mFontResource;

    public PMTextView(Context context) {
        super(context);

        init(null, 0);
    }

    public PMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public PMTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    /**
     * Applies the bundled font, except in the layout editor.
     */
    private void init(AttributeSet attrs, int defStyle) {
        if (isInEditMode()) {
        } else {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PMTextView, defStyle, 0);

            // The font path is fixed and does not depend on any attribute.
            mFontResource = "fonts/PT_Sans-Web-Bold.ttf";
            try {
                final Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(), mFontResource);

                if (custom_font != null) {
                    setTypeface(custom_font);
                }
            } catch (Exception e) {
                // font could not be loaded, keep the default typeface
            }

            // A TypedArray from obtainStyledAttributes must be recycled once it is no longer
            // needed.
            typedArray.recycle();
        }
    }

    
}
