/*
 * A button drawn with a bundled bold font and white text. setStarted switches it between an "on"
 * background labelled with the stop string and an "off" background labelled with the start string,
 * and the adapters and info views call it on every bind to show whether their time or job is
 * running.
 */
package at.jaldatec.android.arbeitszeit.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import at.jaldatec.android.arbeitszeit.R;

public class PMStartButton extends Button {



    public PMStartButton(Context context) {
        super(context);
        init();
    }

    public PMStartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PMStartButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Applies the bundled font, white text and the default button background.
     */
    public void init() {

        String fontResource = "fonts/PT_Sans-Web-Bold.ttf";
        // If the font asset cannot be loaded, the exception is swallowed and the platform typeface
        // stays.
        try {
            final Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(), fontResource);

            if (custom_font != null) {
                setTypeface(custom_font);
            }
        } catch (Exception e) {
            // font could not be loaded, keep the default typeface
        }

        setTextColor(Color.WHITE);
        // This neutral background stays until setStarted is called for the first time.
        setBackgroundResource(R.drawable.states_btn);
    }

    public void setStarted(boolean started){
        try{
            if(started){
                setBackgroundResource(R.drawable.states_btn_on);
                setText(getContext().getString(R.string.button_stop));
            }
            else{
                setBackgroundResource(R.drawable.states_btn_off);
                setText(getContext().getString(R.string.button_start));

            }
            invalidate();
        }
        catch (NullPointerException ex){
            // ignored
        }

    }
}
