package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

import at.jaldatec.android.arbeitszeit.data.PMTimeEntry;

import java.text.SimpleDateFormat;
import java.time.Duration;

/** Jobs 2, 3 and 11: stamping working time in and out, the dashboard's running time, the position of each stamp. */
public class StampTest extends AppTest {

    @Test
    public void stampInFromTheListAndOutFromTheDashboard() throws Exception {
        Ui ui = AppStart.launch(server);
        // The position is set before stamping in, so the entry's start location records it.
        at(48.1565, 14.0288);
        ui.page(1).tapIn("A4600", "Start");
        confirm(ui, "Für Arbeitszeit einstempeln?");
        PMTimeEntry t = times().get(0);
        assertEquals(PMTimeEntry.State.OPEN, t.state);
        assertEquals("A4600", t.configEntry.timeID);
        // A position is stored as "latitude,longitude".
        assertEquals("48.1565,14.0288", t.startLocation);
        // only the running time's row keeps its button, now to stop
        assertEquals(1, ui.texts().stream().filter(s -> s.equals("Stopp")).count());
        assertFalse(ui.texts().contains("Start"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the app asks for a position a minute
        // This is set after the minute has passed, so the stop records this position and not the
        // first one.
        at(48.2, 14.1);
        ui.page(0).tapIn("timeInfoView", "Stopp");
        confirm(ui, "Für Arbeitszeit ausstempeln?");
        t = times().get(0);
        assertEquals(PMTimeEntry.State.CLOSED, t.state);
        assertEquals("48.2,14.1", t.endLocation);
        assertNotNull(t.endDate);
        assertTrue(ui.texts().contains("nicht gestartet"));
        // After the stop, all three working-time rows offer Start again.
        assertEquals(3, ui.page(1).texts().stream().filter(s -> s.equals("Start")).count());

        // the dashboard's card stamps the last working time in again
        ui.page(0).tapIn("timeInfoView", "Start");
        confirm(ui, "Für Arbeitszeit einstempeln?");
        // The card's Start writes a new entry; it does not reopen the closed one.
        assertEquals(2, times().size());
        assertEquals(PMTimeEntry.State.OPEN, times().get(1).state);
        // The new entry becomes the current working time.
        assertEquals(times().get(1).id, data().getCurrentState().currentTime.id);
    }

    /** The dashboard shows the running time with its start and an elapsed time that goes on. */
    @Test
    public void theDashboardCountsTheRunningTime() throws Exception {
        Ui ui = AppStart.launch(server);
        ui.page(1).tapIn("A4600", "Start");
        confirm(ui, "Für Arbeitszeit einstempeln?").page(0);
        TextView elapsed = (TextView) ui.need("timeInfoView").findViewById(R.id.bottomText);
        assertTrue(ui.texts().contains(elapsed.getText().toString()));
        // The elapsed time is shown as two digits, a colon and two digits.
        assertTrue(elapsed.getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(ui.texts().contains(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(times().get(0).startDate)));
        String before = elapsed.getText().toString();
        // Both real time and the looper's clock move on, so whichever one the counter follows,
        // more than a second has passed.
        ui.settle(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, elapsed.getText().toString());
    }

    /** Position updates run while a screen of the app is in front, and stop when it goes. */
    @Test
    public void thePositionIsFollowedOnlyWhileTheAppIsShown() {
        Ui ui = AppStart.launch(server);
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // Pausing the only activity counts as the app leaving the front.
        ui.stack.get(0).pause();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        ui.stack.get(0).resume();
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
