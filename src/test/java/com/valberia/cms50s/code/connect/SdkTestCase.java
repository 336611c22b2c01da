/*
 * Before each test, turns the shadow adapter on and makes one empty oximeter and one SDK. The
 * factory methods record everything they make so that teardown can disconnect every SDK and shut
 * every oximeter. connection collects link statuses and answers collects request results; keeping
 * them apart stops next("") on one from picking up lines of the other.
 */
package com.valberia.cms50s.code.connect;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.valberia.cms50s.stubs.StandInOximeter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/** An SDK and a stand-in oximeter holding nothing, with Bluetooth on; all are ended after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    private final List<ValberiaSdk> sdks = new ArrayList<>();
    private final List<StandInOximeter> oximeters = new ArrayList<>();
    ShadowBluetoothAdapter adapter;
    StandInOximeter oximeter;
    ValberiaSdk sdk;
    Recorder connection = new Recorder();
    Recorder answers = new Recorder();

    @Before
    public void setUpBench() {
        adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        oximeter = oximeter("00:11:22:33:44:55", "SpO211_A");
        sdk = sdk();
    }

    @After
    public void tearDownBench() {
        for (ValberiaSdk each : sdks) {
            each.disconnect();
        }
        for (StandInOximeter each : oximeters) {
            each.shutdown();
        }
        // connectOverTime is static, and BluetoothConnection uses it as its timer delay in ms, so
        // a value a test shortens would carry over to later tests; this restores 20000.
        ValberiaSdk.connectOverTime = 20000;
    }

    StandInOximeter oximeter(String address, String name) {
        StandInOximeter made = new StandInOximeter(address, name);
        oximeters.add(made);
        return made;
    }

    ValberiaSdk sdk() {
        ValberiaSdk made = new ValberiaSdk(RuntimeEnvironment.getApplication());
        sdks.add(made);
        return made;
    }

    /** Connects sdk to the oximeter and waits for notifications to be on. */
    void connect(ValberiaSdk to, StandInOximeter oximeter, Recorder statuses) throws InterruptedException {
        // awaitNotifications reads only status lines; anything else queued on statuses is passed
        // over.
        to.connect(oximeter.getDevice(), statuses);
        awaitNotifications(statuses);
    }

    /** Connected, service found, notifications on: in that order. */
    void awaitNotifications(Recorder statuses) throws InterruptedException {
        assertEquals("status 3", statuses.next("status"));
        assertEquals("status 4", statuses.next("status"));
        assertEquals("status 6", statuses.next("status"));
    }

    void connect() throws InterruptedException {
        connect(sdk, oximeter, connection);
    }
}
