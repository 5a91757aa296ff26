/*
 * Robolectric tests that drive BLELibrary against a simulated WearableSensor at a fixed address.
 * setUp binds a real BluetoothLeService into the shadow application so that BLELibrary's service
 * binding resolves to it. The helpers start the library, make the sensor advertise and idle the
 * main looper so that posted work, GATT callbacks and broadcasts run. The tests check scanning and
 * pairing, the operation byte the sensor last received, the rows in the database and the JSON the
 * library builds from the service's broadcasts.
 */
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import sensor.WearableSensor;

@RunWith(RobolectricTestRunner.class)
public class BLELibraryTest {
    /**
     * Address of the simulated sensor; pairing saves it under lastMacAddress.
     */
    private static final String MAC = "00:11:22:33:AA:BB";

    private Application app;
    private ActivityController<Activity> controller;
    private Activity activity;
    private WearableSensor sensor;
    private BLELibrary library;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this feature the library only shows "BLE not supported", as
        // startWithoutBleShowsToast checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Routes BLELibrary's bind to this service instance, so its binder is the LocalBinder
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        sensor = new WearableSensor(MAC);
    }

    /**
     * The idle is needed because the library's setup work runs on the main looper.
     */
    private void start() {
        library = new BLELibrary(activity);
        idle();
    }

    private void pair() {
        start();
        // In buttonPressPairsAndConnects advertise(1) is what makes an unknown sensor pair and
        // connect, while advertise(0) does not.
        sensor.advertise(1);
        idle();
    }

    private static void idle() {
        // Runs only tasks that are due now; delayed tasks need idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private SharedPreferences prefs() {
        // Read by its literal file name, so the test breaks if the library stores its preferences
        // elsewhere.
        return app.getSharedPreferences("sPreferencesBLELib", Context.MODE_PRIVATE);
    }

    @Test
    public void startAsksPermissionsEnablesBluetoothAndScans() {
        // The adapter starts disabled, so the assertion below shows that start() turns it on.
        BluetoothAdapter.getDefaultAdapter().disable();
        start();
        assertArrayEquals(ConstantsClass.permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConstantsClass.ACTION_DATA_AVAILABLE)));
        assertEquals(1, scans().size());
        assertNull(ShadowToast.getLatestToast());
        // While the radio is still turning on there is no LE scanner: startScan() scans once it is on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        BLELibrary early = new BLELibrary(activity);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // A second library adds its own scan callback, so two are active.
        early.startScan();
        assertEquals(2, scans().size());
        // Destroying the activity must unregister the receiver and stop every scan.
        controller.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConstantsClass.ACTION_DATA_AVAILABLE)));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void buttonPressPairsAndConnects() {
        start();
        sensor.advertise(0);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        for (ScanCallback callback : scans()) {
            // Results from another device, with and without a scan record, must be ignored without
            // connecting.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -70, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(other, ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -70, 0));
        }
        idle();
        assertFalse(library.isSensorConnected());
        sensor.advertise(1);
        idle();
        // Pairing saves the address and stops scanning.
        assertEquals(MAC, prefs().getString("lastMacAddress", ""));
        assertTrue(scans().isEmpty());
        assertTrue(library.isSensorConnected());
        library.startActivityIndex();
        assertEquals(ConstantsClass.ACTIVITY_OPERATION_VALUE, sensor.getOperation());
        sensor.disconnect();
        idle();
        assertFalse(library.isSensorConnected());
    }

    @Test
    public void startWithoutBleShowsToast() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertEquals("BLE not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedSensorConnectsWithoutButton() {
        // With a saved address, advertise(0) is enough to connect.
        prefs().edit().putString("lastMacAddress", MAC).commit();
        start();
        sensor.advertise(0);
        idle();
        library.startRAW();
        assertEquals(ConstantsClass.RAW_OPERATION_VALUE, sensor.getOperation());
    }

    @Test
    public void disconnectAndConnect() {
        pair();
        library.disconnect();
        idle();
        assertFalse(library.isSensorConnected());
        library.connect();
        idle();
        assertTrue(library.isSensorConnected());
        library.startRAW();
        assertEquals(ConstantsClass.RAW_OPERATION_VALUE, sensor.getOperation());
    }

    @Test
    public void stopScanAndStartScan() {
        start();
        library.stopScan();
        assertTrue(scans().isEmpty());
        library.startScan();
        assertEquals(1, scans().size());
        library.stopScan();
        library.connect(); // no service bound yet: scans
        assertEquals(1, scans().size());
    }

    @Test
    public void pairNewDeviceForgetsSensorAndScansAfterOneSecond() {
        pair();
        library.pairNewDevice();
        idle();
        assertFalse(library.isSensorConnected());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(scans().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, scans().size());
        sensor.advertise(0);
        idle();
        // The saved address was forgotten, so advertise(0) no longer connects.
        assertFalse(library.isSensorConnected());
    }

    @Test
    public void activityIndexIsStoredAndReported() throws JSONException {
        pair();
        library.startActivityIndex();
        sensor.sendActivity(7, 120f);
        idle();
        JSONObject ai = library.getAIJSON();
        // The first activity session is 0 because the preference default -1 is incremented once.
        assertEquals(0, ai.getInt("SESSION"));
        assertEquals(7, ai.getInt("SAMPLE"));
        assertEquals(120.0, ai.getDouble("AI"), 0);
        assertEquals("Walking", ai.getString("EXERCISE"));
        // No calibration rows exist yet, so the activity level falls back to NO_CALIBRATION_DATA.
        assertEquals(ConstantsClass.NO_CALIBRATION_DATA, ai.getString("MVPA"));
        assertEquals(Collections.singletonMap(7, 120.0), new DatabaseHelper(app).getSessionData(0));
    }

    @Test
    public void rawIsStoredAndReportedWithAiEveryEpoch() throws JSONException {
        pair();
        library.startRAW();
        // Alternating ±1 on x and z with y = 9.81 + x; these ten samples give exactly one row in
        // TABLE_RAW_to_AI_BLE.
        float[] x = {1, -1, 1, -1, 1, -1, 1, -1, 1, -1};
        for (int i = 0; i < x.length; i++) {
            sensor.sendRaw(i, x[i], 9.81f + x[i], x[i]);
            idle();
            if (i == 0) {
                // Before the epoch is complete the broadcast still carries the reset value 0.
                assertEquals(0.0, library.getRAWJSON().getDouble("AIFROMRAW"), 0);
            }
        }
        JSONObject raw = library.getRAWJSON();
        assertEquals(0, raw.getInt("SESSION"));
        assertEquals(9, raw.getInt("SAMPLE"));
        // The last sample, i = 9, has x = -1, so x and z are -gConversion and y is
        // 8.81·gConversion.
        assertEquals(-ConstantsClass.gConversion, raw.getDouble("ACCX"), 1e-6);
        assertEquals(8.81 * ConstantsClass.gConversion, raw.getDouble("ACCY"), 1e-6);
        assertEquals(-ConstantsClass.gConversion, raw.getDouble("ACCZ"), 1e-6);
        // For that sample |y|/|a| = 8.81/√(8.81² + 2) ≈ 0.987, so both results are upright ones.
        assertEquals(ConstantsClass.STAND, raw.getString("BODYPOSITION"));
        assertEquals(ConstantsClass.GOODPOSTURE, raw.getString("POSTURE"));
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(10, count(db, ConstantsClass.TABLE_BT_SENSOR_RAW));
        Cursor c = db.selectData(ConstantsClass.TABLE_RAW_to_AI_BLE);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        double aiFromRaw = c.getDouble(c.getColumnIndex("BLE"));
        assertTrue(aiFromRaw > 0);
        assertEquals(aiFromRaw, raw.getDouble("AIFROMRAW"), 0);
    }

    @Test
    public void postureFollowsTiltFromUpright() throws JSONException {
        pair();
        library.startRAW();
        String[][] expected = {
                {"10", ConstantsClass.STAND, ConstantsClass.GOODPOSTURE},
                {"30", ConstantsClass.STAND, ConstantsClass.BADPOSTURE},
                {"60", ConstantsClass.SEATED, ConstantsClass.BADPOSTURE}};
        for (String[] tilt : expected) {
            double angle = Math.toRadians(Double.parseDouble(tilt[0]));
            // y = -9.81·cos θ and z = 9.81·sin θ make |y|/|a| equal cos θ: about 0.985, 0.866 and
            // 0.5, so the expected rows put STAND_MIN_COSINE in (0.5, 0.866] and
            // GOODPOSTURE_MIN_COSINE in (0.866, 0.985].
            sensor.sendRaw(0, 0f, (float) (-9.81 * Math.cos(angle)), (float) (9.81 * Math.sin(angle)));
            idle();
            assertEquals(tilt[0], tilt[1], library.getRAWJSON().getString("BODYPOSITION"));
            assertEquals(tilt[0], tilt[2], library.getRAWJSON().getString("POSTURE"));
        }
    }

    @Test
    public void operationsAreWrittenToSensor() {
        pair();
        library.startActivityIndex();
        library.stopRecording();
        assertEquals(ConstantsClass.IDLE_OPERATION_VALUE, sensor.getOperation());
        library.downloadSamples();
        assertEquals(ConstantsClass.DOWNLOAD_OPERATION_VALUE, sensor.getOperation());
        library.deleteMemory();
        assertEquals(ConstantsClass.DELETE_OPERATION_VALUE, sensor.getOperation());
        library.shutDownDevice();
        // Switching off makes the sensor drop the link, and the idle delivers the disconnect.
        idle();
        assertEquals(ConstantsClass.SWITCH_OFF_OPERATION_VALUE, sensor.getOperation());
        assertFalse(library.isSensorConnected());
    }

    @Test
    public void deviceStateIsReported() throws JSONException {
        pair();
        library.startRAW();
        // By the assertions below the arguments are battery reading, memory status, free memory
        // and samples to download; the status byte reflects the RAW operation written just before.
        sensor.setState(1309, 0, 40000, 42);
        library.deviceState();
        idle();
        JSONObject state = library.getStateJSON();
        assertEquals(ConstantsClass.RAW_STATE, state.getString("STATUS"));
        assertEquals(1309, state.getInt("BATTERY_RAW"));
        assertEquals(80, state.getInt("BATTERY_PERCENTAGE"));
        assertEquals(ConstantsClass.STATUS_OK, state.getString("MEM_STATUS"));
        assertEquals(40000, state.getInt("MEM_FREE"));
        assertEquals(42, state.getInt("SAMPLES_TO_DOWNLOAD"));
    }

    @Test
    public void batteryLookupAndFaultsInState() throws JSONException {
        pair();
        // Pins the lookup table: 1500 and 1300 reach their levels, 1090 is the lowest non-zero
        // level shown and 1000 is below every entry.
        int[][] batteryToPercentage = {{1500, 100}, {1300, 75}, {1090, 5}, {1000, 0}};
        for (int[] battery : batteryToPercentage) {
            sensor.setState(battery[0], 0, 0, 0);
            library.deviceState();
            idle();
            assertEquals(battery[1], library.getStateJSON().getInt("BATTERY_PERCENTAGE"));
        }
        sensor.setState(1309, 1, 0, 0);
        library.shutDownDevice();
        // The sensor disconnected on shutdown, so the library reconnects before the state can be
        // read.
        library.connect();
        idle();
        library.deviceState();
        idle();
        assertEquals(ConstantsClass.STATUS_ERROR, library.getStateJSON().getString("MEM_STATUS"));
        // The last operation written was switch off, which statusName does not map, and memory
        // status 1 is nonzero.
        assertEquals(ConstantsClass.STATUS_ERROR, library.getStateJSON().getString("STATUS"));
    }

    private void calibrateWith(Runnable calibration, float... ais) {
        // All AIs are sent before the clock advances; the delayed task then idles the sensor and
        // stores the model.
        calibration.run();
        assertEquals(ConstantsClass.ACTIVITY_OPERATION_VALUE, sensor.getOperation());
        for (int i = 0; i < ais.length; i++) {
            sensor.sendActivity(i, ais[i]);
        }
        ShadowLooper.idleMainLooper(ConstantsClass.CALIBRATION_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(ConstantsClass.IDLE_OPERATION_VALUE, sensor.getOperation());
    }

    @Test
    public void calibrationStoresMeanAndSdAndGivesActivityLevels() throws JSONException {
        pair();
        assertEquals(ConstantsClass.JSON_NO_CALIBRATION_MSG, library.getCalibrationValue("Still").getString("ERROR"));
        // An exercise name the library does not know gets a different error from one that is known
        // but not calibrated.
        assertEquals(ConstantsClass.JSON_NO_EXERCISE_MSG, library.getCalibrationValue("Swimming").getString("ERROR"));
        // The expected values match the mean and sample SD of the samples between the first and
        // the last: 10, 20 and 30 give mean 20 and SD 10, and 100 and 120 give 110.
        calibrateWith(library::calibrateStill, 99, 10, 20, 30, 99);
        calibrateWith(library::calibrateSlowWalking, 0, 100, 120, 0);
        calibrateWith(library::calibrateFastWalking, 0, 250, 250, 0);
        calibrateWith(library::calibrateRunning, 0, 600, 800, 0);
        assertEquals(ConstantsClass.CALIBRATION_DONE_MSG + "Running", ShadowToast.getTextOfLatestToast());
        JSONObject still = library.getCalibrationValue("Still");
        assertEquals("Still", still.getString("EXERCISE"));
        assertEquals(20.0, still.getDouble("MEAN"), 1e-9);
        assertEquals(10.0, still.getDouble("SD"), 1e-9);
        assertEquals(110.0, library.getCalibrationValue("Walking").getDouble("MEAN"), 1e-9);
        assertEquals(250.0, library.getCalibrationValue("Brisk Walking").getDouble("MEAN"), 1e-9);
        assertEquals(700.0, library.getCalibrationValue("Running").getDouble("MEAN"), 1e-9);
        library.startActivityIndex();
        // Against the means 20, 110, 250 and 700, the nearest mean is Still for 30, Walking for
        // 150 (40 against 100), Brisk Walking for 200 (50 against 90) and Running for 1000.
        float[] ais = {30, 150, 200, 1000};
        String[] levels = {ConstantsClass.SEDENTARY_ACTIVITY, ConstantsClass.LOW_ACTIVITY,
                ConstantsClass.MODERATE_ACTIVITY, ConstantsClass.VIGOROUS_ACTIVITY};
        for (int i = 0; i < ais.length; i++) {
            sensor.sendActivity(i, ais[i]);
            idle();
            assertEquals(levels[i], library.getAIJSON().getString("MVPA"));
        }
    }

    @Test
    public void rawCalibrationStoresMeanAndSdOfAiFromRaw() {
        pair();
        library.calibrateRaw("Walking");
        assertEquals(ConstantsClass.RAW_OPERATION_VALUE, sensor.getOperation());
        for (int epoch = 1; epoch <= 4; epoch++) {
            for (int i = 0; i < ConstantsClass.RAW_AI_EPOCH; i++) {
                // Swinging x by ±epoch makes each later epoch more active, so its AI from raw
                // grows.
                float x = i % 2 == 0 ? epoch : -epoch;
                sensor.sendRaw(i, x, 9.81f + x, x);
            }
        }
        ShadowLooper.idleMainLooper(ConstantsClass.CALIBRATION_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(ConstantsClass.IDLE_OPERATION_VALUE, sensor.getOperation());
        DatabaseHelper db = new DatabaseHelper(app);
        Cursor c = db.selectData(ConstantsClass.TABLE_RAW_to_AI_BLE);
        double[] ai = new double[4];
        for (int i = 0; c.moveToNext(); i++) {
            ai[i] = c.getDouble(c.getColumnIndex("BLE"));
        }
        assertTrue(ai[1] > 0 && ai[2] > ai[1]);
        Double[] calibration = db.getCalibrationValuesRAW().get("Walking");
        // Four epochs are stored, but only the middle two go into the model: their mean, and a
        // sample SD of |a − b|/√2.
        assertEquals((ai[1] + ai[2]) / 2, calibration[0], 1e-3);
        assertEquals(Math.abs(ai[1] - ai[2]) / Math.sqrt(2), calibration[1], 1e-3);
    }

    @Test
    public void changeLabelLabelsFollowingRows() {
        pair();
        library.startActivityIndex();
        sensor.sendActivity(0, 10f);
        // The first row keeps the empty label; only the row inserted after this call gets
        // "Running".
        library.changeLabel("Running");
        sensor.sendActivity(1, 700f);
        Cursor c = new DatabaseHelper(app).selectData(ConstantsClass.TABLE_BT_SENSOR_AI);
        c.moveToFirst();
        assertEquals("", c.getString(c.getColumnIndex("LABEL")));
        c.moveToNext();
        assertEquals("Running", c.getString(c.getColumnIndex("LABEL")));
    }

    @Test
    public void meanActivityIndexAndLastSession() {
        pair();
        assertEquals(-1, library.getLastSession());
        library.startActivityIndex();
        assertEquals(0, library.getLastSession());
        for (int i = 0; i < 4; i++) {
            sensor.sendActivity(i, 2f * (i + 1));
        }
        // Session 0 holds 2, 4, 6 and 8; the last three have mean 6.
        assertEquals(6.0, library.meanActivityIndex(3, 0), 1e-9);
        // Downloading opens session 1, as the next assertion shows.
        library.downloadSamples();
        assertEquals(1, library.getLastSession());
        sensor.sendActivity(0, 10f);
        // Session 1 has a single sample, so asking for three averages just that value.
        assertEquals(10.0, library.meanActivityIndex(3, 1), 1e-9);
    }

    @Test
    public void deleteTablesEmptiesDataAndCalibration() {
        pair();
        DatabaseHelper db = new DatabaseHelper(app);
        library.startActivityIndex();
        library.startRAW();
        // Four epochs of raw data make sure TABLE_RAW_to_AI_BLE also receives rows.
        for (int i = 0; i < 4 * ConstantsClass.RAW_AI_EPOCH; i++) {
            sensor.sendActivity(i, i);
            sensor.sendRaw(i, i, 9.81f, 0f);
        }
        // The calibration rows are inserted directly so that both calibration tables are non-empty
        // before the delete.
        db.insertDataCalibrationModel(0, "Still");
        db.insertDataCalibrationModelRAW(0, "Still");
        String[] tables = {ConstantsClass.TABLE_BT_SENSOR_AI, ConstantsClass.TABLE_BT_SENSOR_RAW,
                ConstantsClass.TABLE_RAW_to_AI_BLE, ConstantsClass.TABLE_CALIBRATION_MODEL,
                ConstantsClass.TABLE_CALIBRATION_MODEL_RAW};
        for (String table : tables) {
            assertTrue(table, count(db, table) > 0);
        }
        library.deleteTables();
        for (String table : tables) {
            assertEquals(table, 0, count(db, table));
        }
    }

    @Test
    public void connectToDeviceReadsFirstSensorCharacteristicAndDisconnects() {
        start();
        sensor.setState(1400, 0, 0, 0);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        library.connectToDevice(device);
        idle();
        assertTrue(scans().isEmpty());
        // Bytes 1-2 of what was read hold the battery value set above, so the state characteristic
        // is read; the link is then closed.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        assertEquals(1400, ByteBuffer.wrap(gatt.getLatestReadBytes()).order(ByteOrder.LITTLE_ENDIAN).getShort(1));
        assertFalse(gatt.isConnected());
    }

    private static int count(DatabaseHelper db, String table) {
        // The cursor is closed here so that repeated counts in one test do not leave cursors open.
        Cursor c = db.selectData(table);
        int count = c.getCount();
        c.close();
        return count;
    }
}
