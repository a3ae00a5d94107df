package at.jaldatec.android.arbeitszeit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view used by the time and job lists; it is inflated from their layouts.
 */
public class ObservableListView extends ListView {

    /**
     * Only the two-argument constructor exists, the one used when inflating from XML.
     */
    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
