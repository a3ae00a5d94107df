package at.jaldatec.android.arbeitszeit.events;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Message to show a crouton in the main activity
 */
public class PMCroutonMessage
{
    /**
     * Text of the crouton; style falls back to Style.INFO unless a sender sets another.
     */
    public String message;
    public Style style = Style.INFO;
}
