package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.jaldatec.android.arbeitszeit.AppStart;
import at.jaldatec.android.arbeitszeit.Ui;

import com.google.gson.JsonObject;
import com.norvavo.android.util.Files;
import com.norvavo.android.common.Tree;
import com.norvavo.android.device.DeviceUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
}
