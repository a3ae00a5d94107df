package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.FileObserver;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.util.Files;
import com.norvavo.android.common.Tree;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.conditions.ScreenCondition;
import com.norvavo.android.conditions.SystemCondition;
import com.norvavo.android.conditions.WifiNetworkingCondition;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ReportServer;

/** Job 5: the device's condition goes with the login; changes of the filtered kinds follow as CONDITION messages. */
public class ConditionTest extends QaJob {

    static List<String> conditions() {
        List<String> out = new ArrayList<>();
        for (JsonObject m : report.messages()) {
            if ("CONDITION".equals(m.get("group").getAsString())) out.add(m.get("data").toString());
        }
        return out;
    }

    @Test
    public void theInitialConditionAndTheFilteredChangesReachTheStandIn() {
        report.configure(true, "VERBOSE", "networking");
        Ui ui = AppStart.launch(timeClock);
        assertTrue(ui.until(10000, () -> ui.find("Test User") != null));
        ui.tap("Test User");
        assertTrue(ui.until(10000, () -> ui.find("Test User") == null));
        JsonObject initial = report.loginBodies().get(0).getAsJsonObject("initial_condition");
        assertEquals("mobile", initial.getAsJsonObject("networking").get("active-interface").getAsString());
        assertEquals(80, initial.getAsJsonObject("power").getAsJsonObject("battery").get("level").getAsInt());

        Ui.power(20, true); // not in the filter
        Ui.network(false);
        Ui.network(true);
        ui.settle(500);
        restart(as("tester@example.com")); // the next start sends what was stored
        assertTrue(ui.until(10000, () -> conditions().size() >= 2));
        ui.settle(1000);
        List<String> sent = conditions();
        assertEquals(2, sent.size());
        assertEquals("{\"networking\":{\"active-interface\":\"none\"}}", sent.get(0));
        assertTrue(sent.get(1), sent.get(1).contains("\"active-interface\":\"mobile\""));
    }

    @Test
    public void aConditionValueKeepsItsColons() {
        Map<String, String> read = Files.readMap(new ByteArrayInputStream("Hardware\t: Board rev: 2\nMemTotal:  2048 kB\n".getBytes()));
        assertEquals("Board rev: 2", read.get("Hardware"));
        assertEquals("2048 kB", read.get("MemTotal"));
    }

    @Test
    public void withoutTelephonyTheDeviceIdFallsBackAndItsDigestHidesIt() {
        String id = DeviceUtils.getDeviceId(app()); // Robolectric's phone gives no device ID
        assertNotNull(id);
        assertEquals(id, DeviceUtils.getDeviceId(app()));
        assertNotEquals("A" + id, DeviceUtils.getDeviceIdMD5d(app()));
    }

    @Test
    public void aConditionTreeGivesValidJson() {
        Tree tree = new Tree();
        tree.setValue("wifi", "off");
        tree.setValue("wifi/state", "on"); // the value becomes a branch
        tree.setValue("levels", new int[] {1, 2});
        tree.setValue("carrier", "A1\tTelekom");
        assertEquals("{\"wifi\":{\"state\":\"on\"},\"levels\":[1,2],\"carrier\":\"A1\\u0009Telekom\"}", tree.toMinifiedJSON());
    }

    @Test
    public void theDeviceConditionHoldsOnCommonDevices() throws Exception {
        // 32 bits per pixel, as most displays and Robolectric's have
        assertEquals(4294967296L, new ScreenCondition(app()).asTree().getValue("colors"));
        // an app signed without a JAR manifest
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        String sourceDir = app().getApplicationInfo().sourceDir;
        app().getApplicationInfo().sourceDir = apk.getPath();
        try {
            assertEquals(64, ((String) new SystemCondition(app()).asTree().getValue("environment/uuid")).length());
        } finally {
            app().getApplicationInfo().sourceDir = sourceDir;
        }
        // a device without Wi-Fi
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals("02:00:00:00:00:00", new WifiNetworkingCondition(app()).asTree().getValue("mac"));
    }

    @Test
    public void telephonyLocaleAndMemoryChangesAreWatched() throws Exception {
        ReportServer own = report(0, Map.of(7, "Release 2.1")); // its own, so that the other test counts only its own
        own.configure(true, "VERBOSE", "telephony", "system");
        Configuration conf = as("tester@example.com", own);
        AppStart.launch(timeClock);
        Ui ui = new Ui();
        restart(conf);
        assertTrue(ui.until(10000, () -> !finished.isEmpty()));
        FileObserver memory = ReflectionHelpers.getField(Applause.getClient().getConditionWatcher(), "memoryObserver");
        assertTrue(ui.until(3000, () -> ReflectionHelpers.getField(Shadow.extract(memory), "watcherRunnable") != null)); // watching, hooked after the listeners ran

        ServiceState state = new ServiceState();
        state.setOperatorName("Carrier One", "C1", "00101");
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            ui.settle(500);
        } finally {
            Locale.setDefault(locale);
        }
        restart(conf); // the next start sends what was stored
        assertTrue(ui.until(10000, () -> own.messages().toString().contains("locale")));
        String sent = own.messages().toString();
        own.stop();
        assertTrue(sent, sent.contains("\"carrier\":\"Carrier One\""));
        assertTrue(sent, sent.contains("\"locale\":\"" + Locale.GERMANY.getDisplayName(Locale.GERMANY) + "\""));
    }
}
