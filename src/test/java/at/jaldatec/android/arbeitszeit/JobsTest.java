/*
 * Tests the job stamps through the UI driver: starting a job while working time runs, switching to
 * another job, stopping it from the dashboard or by stamping out, the job list's order, the detail
 * screen, and a running job whose configuration row was deleted. Four of the five tests begin with
 * stampedIn and then move between the main screen's pager pages. Stored job entries are read back
 * through job, which searches jobs() by configuration ID.
 */
package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import at.jaldatec.android.arbeitszeit.data.PMDataProvider;
import at.jaldatec.android.arbeitszeit.data.PMJobEntry;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;
import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;
import at.jaldatec.android.arbeitszeit.events.PMStampEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.TimeClockServer;

/** Jobs 4, 5 and 6: starting, switching and stopping jobs, the job list, a job's details. */
public class JobsTest extends AppTest {

    /**
     * Launches the app on the given server, taps Start in the row of working time A4600 on page 1
     * and confirms. The returned Ui has that time open, which the job list needs before it offers
     * Start.
     */
    static Ui stampedIn(TimeClockServer server) {
        Ui ui = AppStart.launch(server);
        ui.page(1).tapIn("A4600", "Start");
        return confirm(ui, "Für Arbeitszeit einstempeln?");
    }

    /**
     * Returns the first stored job entry whose configuration has jobID, or null when none does.
     * With several entries for one job, the order of jobs() decides which is returned.
     */
    static PMJobEntry job(String jobID) throws Exception {
        return jobs().stream().filter(j -> j.configEntry.jobID.equals(jobID)).findFirst().orElse(null);
    }

    @Test
    public void startSwitchAndStopJobs() throws Exception {
        Ui ui = stampedIn(server).page(2);
        ui.tapIn("14-07-2031-1", "Start");
        // The comment is typed before confirming, so the stored entry carries it.
        ui.type("comment_entry", "Ersatzteil mitnehmen");
        confirm(ui, "Auftrag 14-07-2031-1 starten?");
        PMJobEntry first = job("14-07-2031-1");
        assertEquals(PMTimeEntry.State.OPEN, first.state);
        assertEquals("Ersatzteil mitnehmen", first.comment);
        // The job is tied to the working time just stamped in, the only time entry so far.
        assertEquals(times().get(0).id, first.timeEntry.id);

        ui.tapIn("14-07-2045-2", "Start");
        confirm(ui, "Auftrag 14-07-2045-2 starten?");
        // Starting a second job while one runs closes the first without a separate stop.
        assertEquals(PMTimeEntry.State.CLOSED, job("14-07-2031-1").state);
        assertEquals(PMTimeEntry.State.OPEN, job("14-07-2045-2").state);

        // stopping from the dashboard's job card: no comment field
        ui.page(0).tapIn("jobInfoView", "Stopp");
        assertNull(ui.find("comment_entry"));
        confirm(ui, "Auftrag 14-07-2045-2 beenden?");
        assertEquals(PMTimeEntry.State.CLOSED, job("14-07-2045-2").state);

        // the working time's end closes a running job
        ui.page(2).tapIn("99-00-0000-1", "Start");
        confirm(ui, "Auftrag 99-00-0000-1 starten?");
        ui.page(0).tapIn("timeInfoView", "Stopp");
        confirm(ui, "Für Arbeitszeit ausstempeln?");
        assertEquals(PMTimeEntry.State.CLOSED, job("99-00-0000-1").state);
        // One entry per start and no more: stamping out closed the third job without adding an
        // entry.
        assertEquals(3, jobs().size());
    }

    /** Without a running working time the list offers no start, and a job stamp is dropped. */
    @Test
    public void aJobStampWithoutWorkingTimeIsDropped() throws Exception {
        Ui ui = AppStart.launch(server).page(2);
        assertTrue(ui.texts().contains("Heizungstausch Familie Gruber"));
        assertFalse(ui.texts().contains("Start"));
        // Posts the stamp straight to the bus, because the list shows no Start here. With no
        // working time open, no confirmation appears and nothing is stored.
        PMStampEvent evt = new PMStampEvent(PMDataProvider.EntryType.JOB);
        evt.stampID = "14-07-2031-1";
        data().getBus().post(evt);
        ui.settle(500);
        assertFalse(ui.texts().contains("OK"));
        assertTrue(jobs().isEmpty());
    }

    /** Recently used jobs first, then the generic jobs by name, then the other jobs by number; no breaks. */
    @Test
    public void theJobListPutsRecentJobsFirst() throws Exception {
        Ui ui = stampedIn(server).page(2);
        ui.tapIn("14-07-2045-2", "Start");
        confirm(ui, "Auftrag 14-07-2045-2 starten?");
        // Reads the adapter's items rather than the screen, so rows scrolled out of view count as
        // well.
        ListAdapter list = ((ListView) ui.need("listView")).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) ids.add(((PMJobConfig) list.getItem(i)).jobID);
        // The job just started leads. The two 99- jobs follow, with -2 before -1, so they are not
        // ordered by number. The rest follow by ascending number.
        assertEquals(Arrays.asList("14-07-2045-2", "99-00-0000-2", "99-00-0000-1", "14-07-2031-1", "15-01-0112-1",
                "15-02-0087-3"), ids);
    }

    /** A job's row, or the running job's card, opens its details; a generic job's row does not. */
    @Test
    public void theDetailsShowTheJobsConfiguration() throws Exception {
        Ui ui = stampedIn(server).page(2);
        ui.tap("Heizungstausch Familie Gruber");
        assertTrue(ui.top() instanceof PMJobDetailActivity);
        assertTrue(ui.texts().toString(), ui.texts().containsAll(Arrays.asList("Heizungstausch Familie Gruber", "+43 664 1234567",
                "m.gruber@mail.example", "Lindenweg 12, 4600 Wels", "Montage")));
        // A tap on the Fahrzeit row must leave PMMainActivity on top.
        ui.back().tap("Fahrzeit");
        assertTrue(ui.top() instanceof PMMainActivity);

        ui.tapIn("14-07-2045-2", "Start");
        confirm(ui, "Auftrag 14-07-2045-2 starten?");
        // The card's timeText, not its button, opens the running job's details.
        ui.page(0).tapIn("jobInfoView", "timeText");
        assertTrue(ui.top() instanceof PMJobDetailActivity);
        assertTrue(ui.texts().toString(), ui.texts().containsAll(Arrays.asList("Bürogebäude Hofer GmbH",
                "Lüftungsanlage 2. OG, Filterwechsel und Einregulierung")));
    }

    /** A running job whose configuration is gone (the server no longer lists it): its card's texts and button do nothing. */
    @Test
    public void aRunningJobWithoutItsConfigurationLeavesTheDashboardUsable() throws Exception {
        Ui ui = stampedIn(server).page(2);
        ui.tapIn("14-07-2031-1", "Start");
        confirm(ui, "Auftrag 14-07-2031-1 starten?");
        // Deletes the running job's configuration row directly through the DAO, then calls
        // updateState before the dashboard is read again.
        PMApp.from(RuntimeEnvironment.getApplication()).getDatabase().getDao(PMJobConfig.class).delete(data().getJobConfig("14-07-2031-1"));
        data().updateState();
        ui.page(0);
        assertTrue(ui.texts().contains("Unter Auftrag finden Sie Auswahl."));
        ui.tapIn("jobInfoView", "timeText");
        ui.tapIn("jobInfoView", "right_button");
        assertTrue(ui.top() instanceof PMMainActivity);
        // The button opened no confirmation dialog.
        assertFalse(ui.texts().contains("OK"));
    }
}
