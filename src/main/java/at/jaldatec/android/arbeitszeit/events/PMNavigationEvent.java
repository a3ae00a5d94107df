package at.jaldatec.android.arbeitszeit.events;

/**
 * Event to be fired to show other pages in the navigator than the current one
 */
public class PMNavigationEvent
{
    /**
     * Pages the navigator can switch to; the chosen value is fixed at construction.
     */
    public enum NAVIGATION{INFO, TIME, JOB, SCAN, SETTINGS}
    private NAVIGATION mNavigation;

    public PMNavigationEvent(NAVIGATION navigation){mNavigation = navigation;}
    public NAVIGATION getNavigation(){return mNavigation;}
}
