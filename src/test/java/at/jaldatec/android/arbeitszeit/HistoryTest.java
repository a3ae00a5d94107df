package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import at.jaldatec.android.arbeitszeit.data.PMJobEntry;
import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 7: the history lists the working times with their jobs, and marks what is synchronised. */
public class HistoryTest extends AppTest {

    /**
     * Gives the history's last-sync line as the screen shows it. A value of 0 formats as the epoch
     * in the local time zone, which is what appears before any sync, because lastSuccSync defaults
     * to 0.
     */
    static String lastSync(long ms) {
        return "Letzte Synchronisierung: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(ms));
    }

    @Test
    public void theHistoryListsTimesWithTheirJobsAndTheSyncState() throws Exception {
        Ui ui = JobsTest.stampedIn(server).page(2);
        ui.tapIn("14-07-2031-1", "Start");
        ui.type("comment_entry", "Ersatzteil mitnehmen");
        confirm(ui, "Auftrag 14-07-2031-1 starten?");
        ui.page(3);
        String day = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        // The group row joins the day and "Arbeitszeit" with a new line, and the job row joins the
        // job's title and the typed comment the same way.
        assertTrue(ui.texts().toString(), ui.texts().containsAll(java.util.Arrays.asList(lastSync(0),
                day + "\nArbeitszeit", "14-07-2031-1", "Heizungstausch Familie Gruber\nErsatzteil mitnehmen")));

        ui.page(1).tap("Stopp");
        confirm(ui, "Für Arbeitszeit ausstempeln?").page(3).tap("Jetzt synchronisieren");
        // Two rows are expected to end in "\nsynchronisiert": the time entry and its job.
        assertTrue(ui.until(3000, () -> ui.texts().stream().filter(t -> t.endsWith("\nsynchronisiert")).count() == 2));
        long synced = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("lastSuccSync", 0);
        assertTrue(ui.texts().contains(lastSync(synced)));
        assertFalse(ui.texts().contains(lastSync(0)));
        // Both entries arrive in a single upload.
        assertEquals(1, server.uploads().size());
    }

    /** A job row's lookup of its job closes the query it opened on the time's jobs. */
    @Test
    public void aJobRowClosesItsQuery() throws Exception {
        Ui ui = JobsTest.stampedIn(server).page(2);
        ui.tapIn("14-07-2031-1", "Start");
        confirm(ui, "Auftrag 14-07-2031-1 starten?");
        // Group 0 is the day's time entry, and child (0, 0) is the job started above.
        ExpandableListAdapter list = ((ExpandableListView) ui.page(3).need("listView")).getExpandableListAdapter();
        assertEquals("14-07-2031-1", ((PMJobEntry) list.getChild(0, 0)).configEntry.jobID);
        // The iterator is read by reflection from the time entry's jobs collection. Its raw cursor
        // must be closed once the row's lookup is done.
        CloseableIterator<?> query = ReflectionHelpers.getField(((PMTimeEntry) list.getGroup(0)).jobs, "lastIterator");
        assertTrue(((AndroidDatabaseResults) query.getRawResults()).getRawCursor().isClosed());
    }
}
