package kbz.s4h.S4HDCM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import sensor.WearableSensor;

@RunWith(RobolectricTestRunner.class)
public class BLELibraryTest {
    private static final String MAC = "00:11:22:33:AA:BB";

    private Application app;
    private Activity activity;
    private WearableSensor sensor;
    private BLELibrary library;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensor = new WearableSensor(MAC);
    }

    private void start() {
        library = new BLELibrary(activity);
        idle();
    }

    private void pair() {
        start();
        sensor.advertise(1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sPreferencesBLELib", Context.MODE_PRIVATE);
    }

    @Test
    public void startAsksPermissionsEnablesBluetoothAndScans() {
        BluetoothAdapter.getDefaultAdapter().disable();
        start();
        assertArrayEquals(ConstantsClass.permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConstantsClass.ACTION_DATA_AVAILABLE)));
        assertEquals(1, scans().size());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void buttonPressPairsAndConnects() {
        start();
        sensor.advertise(0);
        idle();
        assertFalse(library.isSensorConnected());
        sensor.advertise(1);
        idle();
        assertEquals(MAC, prefs().getString("lastMacAddress", ""));
        assertTrue(scans().isEmpty());
        assertTrue(library.isSensorConnected());
        library.startActivityIndex();
        assertEquals(ConstantsClass.ACTIVITY_OPERATION_VALUE, sensor.getOperation());
        sensor.disconnect();
        idle();
        assertFalse(library.isSensorConnected());
    }
}
