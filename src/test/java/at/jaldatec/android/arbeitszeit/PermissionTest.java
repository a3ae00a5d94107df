package at.jaldatec.android.arbeitszeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: a screen of the app that finds a permission missing sends the user to the app's settings, or just closes. */
public class PermissionTest extends AppTest {

    @Test
    public void aMissingPermissionLeadsToTheAppSettings() {
        Ui ui = AppStart.launch(server).page(2);
        // The permission is denied only after the launch, so the details screen is the first to
        // find it missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        ui.tap("Heizungstausch Familie Gruber");
        assertTrue(ui.top() instanceof PMJobDetailActivity);
        assertTrue(ui.texts().contains("Berechtigungen fehlen!"));
        ui.tap("OK");
        // The settings intent names no activity of the app, so Ui records it in foreign instead of
        // starting it.
        Intent settings = ui.foreign.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:at.jaldatec.android.arbeitszeit", settings.getDataString());
        // back on the main screen, which asks again; cancelling closes it as well
        assertTrue(ui.top() instanceof PMMainActivity);
        assertTrue(ui.texts().contains("Berechtigungen fehlen!"));
        ui.tap("Abbrechen");
        // Cancelling on the main screen finishes it too and leaves no activity. Only the first OK
        // sent the user to the settings.
        assertTrue(ui.stack.isEmpty());
        assertEquals(1, ui.foreign.size());
    }

    /** Back on the dialog cancels it: the screen closes as with its Abbrechen, and the main screen asks again. */
    @Test
    public void cancellingTheDialogClosesTheScreenToo() {
        Ui ui = AppStart.launch(server).page(2);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        ui.tap("Heizungstausch Familie Gruber");
        assertTrue(ui.texts().contains("Berechtigungen fehlen!"));
        // Back goes to the dialog itself, not to the activity behind it.
        ShadowDialog.getLatestDialog().onBackPressed();
        ui.settle(300);
        assertTrue(ui.top() instanceof PMMainActivity);
        assertTrue(ui.texts().contains("Berechtigungen fehlen!"));
        // Cancelling never sends the user to the settings.
        assertTrue(ui.foreign.isEmpty());
    }
}
