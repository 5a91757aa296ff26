/*
 * Holds one GATT connection to the sensor and turns what it sends into stored rows and broadcasts.
 * connect() opens the connection, the callback starts service discovery and enables notifications,
 * and every notified or read value goes through handleCharacteristic. That method decodes
 * little-endian fields, inserts rows through DatabaseHelper and broadcasts ACTION_DATA_AVAILABLE
 * with a TYPE extra. Commands go the other way as one byte written to the state characteristic.
 * initialize() must run before connect() and before any value arrives, because it sets
 * mDatabaseHelper and mBluetoothAdapter. The label, rawSession and the raw epoch buffers are
 * shared between the command methods and the handlers, and the activity session counter lives in
 * shared preferences.
 */
package kbz.s4h.S4HDCM;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks GATT to the sensor for BLELibrary, stores what it streams through DatabaseHelper and
 * broadcasts it as ACTION_DATA_AVAILABLE intents.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the sensor push changes.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Every sensor UUID is GENERAL_UUID with its placeholder swapped for a short id, as built by
     * uuid().
     */
    private static final UUID SMARTLIFE_UUID = uuid(ConstantsClass.SMARTLIFE_SHORT_UUID);
    private static final UUID STATE_UUID = uuid(ConstantsClass.STATE_SHORT_UUID);
    private static final UUID RAW_UUID = uuid(ConstantsClass.RAW_SHORT_UUID);
    private static final UUID ACTIVITY_UUID = uuid(ConstantsClass.ACTIVITY_SHORT_UUID);

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Stored with every inserted row; it stays empty until changeLabel or calibrate sets it.
     */
    private String label = "";
    /**
     * Session id for raw rows, taken from DatabaseHelper each time rawState() starts a recording.
     */
    private int rawSession;
    /**
     * AI of the last complete raw epoch; it is broadcast with every raw sample until the next
     * epoch completes, and rawState() resets it to 0.
     */
    private double aiFromRaw = 0;
    /**
     * Buffer one epoch of samples; the three lists are always added to and cleared together, so
     * rawX.size() stands for all three.
     */
    private final ArrayList<Double> rawX = new ArrayList<>(), rawY = new ArrayList<>(), rawZ = new ArrayList<>();

    /**
     * Returned from onBind so that a client in the same process can call the public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        // The tables are created before the adapter check, so the database is ready even when
        // false is returned.
        mDatabaseHelper = new DatabaseHelper(this);
        mDatabaseHelper.createTables();
        mDatabaseHelper.createTableRAWtoAIBLE();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * The result only says an attempt started; the outcome comes later as ACTION_GATT_CONNECTED or
     * ACTION_GATT_DISCONNECTED from the callback.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // autoConnect is false, so the stack tries this device directly instead of waiting for it
        // to appear.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * Only asks the stack to disconnect; ACTION_GATT_DISCONNECTED is broadcast afterwards from
     * onConnectionStateChange.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ConstantsClass.ACTION_GATT_CONNECTED));
                Log.i(TAG, "Connected to GATT server.");
                // Discovery starts only here, so getCharacteristic finds nothing until
                // onServicesDiscovered has run.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ConstantsClass.ACTION_GATT_DISCONNECTED));
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            sendBroadcast(new Intent(ConstantsClass.ACTION_GATT_SERVICES_DISCOVERED));
            // Only raw and activity are subscribed; the state characteristic is read on request
            // through getState().
            for (UUID notifying : new UUID[]{RAW_UUID, ACTIVITY_UUID}) {
                BluetoothGattCharacteristic characteristic = getCharacteristic(notifying);
                // A sensor that lacks one of the two characteristics still gets the other one
                // enabled.
                if (characteristic == null) {
                    Log.w(TAG, "Sensor has no characteristic " + notifying);
                    continue;
                }
                // This only turns on local delivery; the descriptor write below is what makes the
                // sensor start sending.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads come only from getState(); a failed read is dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleCharacteristic(characteristic);
        }
    };

    private static UUID uuid(String shortUuid) {
        // UUID.fromString throws IllegalArgumentException when the substituted string is not a
        // valid UUID, which would fail class initialisation.
        return UUID.fromString(ConstantsClass.GENERAL_UUID.replace(ConstantsClass.CHARACTERISTIC_TARGET, shortUuid));
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // Null before discovery or when the service is missing, so every caller checks for null.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SMARTLIFE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Offsets: activity is a 2-byte sample then a float AI at 2; raw is a 2-byte sample then
        // floats x, y and z at 2, 6 and 10; state is an operation byte, battery at 1, memory
        // status at 3, free memory at 4 and samples to download at 6.
        ByteBuffer data = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(ACTIVITY_UUID)) {
            // Masking with 0xffff reads the 16-bit sample as unsigned, so bytes FF FF give 65535
            // instead of -1.
            handleActivity(data.getShort(0) & 0xffff, data.getFloat(2));
        } else if (uuid.equals(RAW_UUID)) {
            handleRaw(data.getShort(0) & 0xffff, data.getFloat(2) * ConstantsClass.gConversion,
                    data.getFloat(6) * ConstantsClass.gConversion, data.getFloat(10) * ConstantsClass.gConversion);
        } else if (uuid.equals(STATE_UUID)) {
            int batteryRaw = data.getShort(1) & 0xffff;
            sendBroadcast(new Intent(ConstantsClass.ACTION_DATA_AVAILABLE)
                    .putExtra(ConstantsClass.TYPE, ConstantsClass.STATE)
                    .putExtra(ConstantsClass.STATUS, statusName(data.get(0) & 0xff))
                    .putExtra(ConstantsClass.BATTERY_RAW, batteryRaw)
                    .putExtra(ConstantsClass.BATTERY_PERCENTAGE, batteryPercentage(batteryRaw))
                    .putExtra(ConstantsClass.MEM_STATUS, data.get(3) == 0 ? ConstantsClass.STATUS_OK : ConstantsClass.STATUS_ERROR)
                    .putExtra(ConstantsClass.MEM_FREE, data.getShort(4) & 0xffff)
                    .putExtra(ConstantsClass.SAMPLES_TO_DOWNLOAD, data.getShort(6) & 0xffff));
        }
    }

    private void handleActivity(int sample, double ai) {
        // Every activity sample is stored under the session last opened by openActivitySession;
        // before any session the value is -1.
        int session = getLastActivitySess();
        mDatabaseHelper.insertDataOfBTSensorActivityIndex(new double[]{session, sample, ai}, label);
        String exercise = "";
        try {
            // Each sample is classified alone as a window of one value and looked up by its own
            // AI; on a file error the exercise stays empty.
            exercise = new Rules().classifyWindow(new double[]{ai}, 1).get(ai);
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(ConstantsClass.ACTION_DATA_AVAILABLE)
                .putExtra(ConstantsClass.TYPE, ConstantsClass.ACTIVITY)
                .putExtra(ConstantsClass.SESSION, session)
                .putExtra(ConstantsClass.SAMPLE, sample)
                .putExtra(ConstantsClass.AI, ai)
                .putExtra(ConstantsClass.EXERCISE, exercise)
                .putExtra(ConstantsClass.MVPA, activityLevel(ai)));
    }

    /* The level of the calibrated exercise whose mean lies nearest the AI */
    private String activityLevel(double ai) {
        // With no calibration rows the loop never runs and this value is returned. Example with
        // means Still 20, Walking 110, Brisk Walking 250 and Running 700: an AI of 150 is 130, 40,
        // 100 and 550 away, so Walking wins and LOW_ACTIVITY is returned.
        String level = ConstantsClass.NO_CALIBRATION_DATA;
        double nearest = Double.MAX_VALUE;
        for (Map.Entry<String, Double[]> calibration : mDatabaseHelper.getCalibrationValues().entrySet()) {
            double distance = Math.abs(calibration.getValue()[0] - ai);
            // Strict comparison, so on a tie the entry met first in map order keeps the level.
            if (distance < nearest) {
                nearest = distance;
                switch (calibration.getKey()) {
                    case ConstantsClass.STILL:
                        level = ConstantsClass.SEDENTARY_ACTIVITY;
                        break;
                    case ConstantsClass.WALKING:
                        level = ConstantsClass.LOW_ACTIVITY;
                        break;
                    case ConstantsClass.BRISK_WALKING:
                        level = ConstantsClass.MODERATE_ACTIVITY;
                        break;
                    case ConstantsClass.RUNNING:
                        level = ConstantsClass.VIGOROUS_ACTIVITY;
                        break;
                }
            }
        }
        return level;
    }

    private void handleRaw(int sample, double x, double y, double z) {
        // Every sample is stored before it is buffered, so a stored row always exists for the
        // sample that completes an epoch.
        mDatabaseHelper.insertDataOfBTSensorRAW(rawSession, new double[]{sample, x, y, z}, label);
        rawX.add(x);
        rawY.add(y);
        rawZ.add(z);
        // On the sample that fills the epoch the AI is computed, stored under rawSession and the
        // buffers are cleared, so this sample's broadcast already carries the new aiFromRaw.
        if (rawX.size() == ConstantsClass.RAW_AI_EPOCH) {
            aiFromRaw = ConstantsClass.convertRawToActivity(rawX, rawY, rawZ);
            mDatabaseHelper.insertDataRAWtoAIBLE(rawSession, aiFromRaw);
            clearRawEpoch();
        }
        // Cosine of the angle between the acceleration and the upright (y) axis
        double upright = Math.abs(y) / Math.sqrt(x * x + y * y + z * z);
        sendBroadcast(new Intent(ConstantsClass.ACTION_DATA_AVAILABLE)
                .putExtra(ConstantsClass.TYPE, ConstantsClass.RAW)
                .putExtra(ConstantsClass.SESSION, rawSession)
                .putExtra(ConstantsClass.SAMPLE, sample)
                .putExtra(ConstantsClass.ACCX, x)
                .putExtra(ConstantsClass.ACCY, y)
                .putExtra(ConstantsClass.ACCZ, z)
                .putExtra(ConstantsClass.AIFROMRAW, aiFromRaw)
                .putExtra(ConstantsClass.BODYP, upright >= ConstantsClass.STAND_MIN_COSINE ? ConstantsClass.STAND : ConstantsClass.SEATED)
                .putExtra(ConstantsClass.POSTURE, upright >= ConstantsClass.GOODPOSTURE_MIN_COSINE ? ConstantsClass.GOODPOSTURE : ConstantsClass.BADPOSTURE));
    }

    /**
     * Also called by rawState(), so a new raw session never mixes in samples left over from the
     * previous one.
     */
    private void clearRawEpoch() {
        rawX.clear();
        rawY.clear();
        rawZ.clear();
    }

    private static String statusName(int operation) {
        // Decodes byte 0 of the state value; any value not listed, such as the switch-off
        // operation, is reported as STATUS_ERROR.
        switch (operation) {
            case ConstantsClass.IDLE_OPERATION_VALUE:
                return ConstantsClass.IDLE_STATE;
            case ConstantsClass.RAW_OPERATION_VALUE:
                return ConstantsClass.RAW_STATE;
            case ConstantsClass.ACTIVITY_OPERATION_VALUE:
                return ConstantsClass.ACTIVITY_STATE;
            case ConstantsClass.DOWNLOAD_OPERATION_VALUE:
                return ConstantsClass.DOWNLOAD_STATE;
            case ConstantsClass.DELETE_OPERATION_VALUE:
                return ConstantsClass.DELETE_STATE;
            default:
                return ConstantsClass.STATUS_ERROR;
        }
    }

    /* batt_raw falls as batt_percentage falls: the first level that the reading reaches */
    private static int batteryPercentage(int batteryRaw) {
        // The first threshold that the reading reaches wins, scanning from the top; in the tests
        // 1309 gives 80 and 1300 gives 75, and a reading below every entry falls through to 0.
        for (int i = 0; i < ConstantsClass.batt_raw.length; i++) {
            if (batteryRaw >= ConstantsClass.batt_raw[i]) {
                return ConstantsClass.batt_percentage[i];
            }
        }
        return 0;
    }

    /**
     * Sends one byte; the cast keeps only the low 8 bits of operation. Before discovery the
     * command is logged and dropped.
     */
    private void writeOperation(int operation) {
        BluetoothGattCharacteristic state = getCharacteristic(STATE_UUID);
        if (state == null) {
            Log.w(TAG, "Sensor not ready, operation " + operation + " not written");
            return;
        }
        state.setValue(new byte[]{(byte) operation});
        mBluetoothGatt.writeCharacteristic(state);
    }

    private void openActivitySession() {
        // The first call turns the default -1 into 0; apply() updates the in-memory value at once,
        // so getLastActivitySess() sees the new session straight away.
        getSharedPreferences(ConstantsClass.PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit()
                .putInt(ConstantsClass.LAST_ACTIVITY_SESSION, getLastActivitySess() + 1).apply();
    }

    public void idleState() {
        writeOperation(ConstantsClass.IDLE_OPERATION_VALUE);
    }

    public void rawState() {
        // The session and buffers are reset before the sensor is told to stream, so the first
        // sample starts a fresh epoch.
        rawSession = mDatabaseHelper.getCurrentRawSess();
        clearRawEpoch();
        aiFromRaw = 0;
        writeOperation(ConstantsClass.RAW_OPERATION_VALUE);
    }

    public void activityState() {
        openActivitySession();
        writeOperation(ConstantsClass.ACTIVITY_OPERATION_VALUE);
    }

    public void downloadSamples() {
        // Downloaded samples get a new activity session of their own, just like a live recording.
        openActivitySession();
        writeOperation(ConstantsClass.DOWNLOAD_OPERATION_VALUE);
    }

    public void deleteInternalMemory() {
        writeOperation(ConstantsClass.DELETE_OPERATION_VALUE);
    }

    public void shutDownBLE() {
        writeOperation(ConstantsClass.SWITCH_OFF_OPERATION_VALUE);
    }

    /**
     * The answer arrives asynchronously through onCharacteristicRead as a STATE broadcast; nothing
     * happens before discovery.
     */
    public void getState() {
        BluetoothGattCharacteristic state = getCharacteristic(STATE_UUID);
        if (state != null) {
            mBluetoothGatt.readCharacteristic(state);
        }
    }

    public void changeLabel(String exercise) {
        // Only rows inserted after this call carry the new label.
        label = exercise;
    }

    public void calibrate(String exercise) {
        calibrate(exercise, false);
    }

    public void calibrateRaw(String exercise) {
        calibrate(exercise, true);
    }

    /* Records the exercise for CALIBRATION_DELAY, then stores its mean and SD */
    private void calibrate(final String exercise, final boolean raw) {
        // The label is set before recording starts, so the first calibration sample already
        // carries the exercise name.
        label = exercise;
        if (raw) {
            rawState();
        } else {
            activityState();
        }
        // Read after rawState() or activityState(), so it is the session that was just opened.
        final int session = raw ? rawSession : getLastActivitySess();
        Toast.makeText(this, ConstantsClass.CALIBRATION_STARTED_MSG + exercise, Toast.LENGTH_SHORT).show();
        // After CALIBRATION_DELAY ms the main looper idles the sensor and DatabaseHelper builds
        // the mean and SD from that session's rows.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                idleState();
                if (raw) {
                    mDatabaseHelper.insertDataCalibrationModelRAW(session, exercise);
                } else {
                    mDatabaseHelper.insertDataCalibrationModel(session, exercise);
                }
                Toast.makeText(BluetoothLeService.this, ConstantsClass.CALIBRATION_DONE_MSG + exercise, Toast.LENGTH_SHORT).show();
            }
        }, ConstantsClass.CALIBRATION_DELAY);
    }

    public JSONObject getCalibration(String exercise) {
        JSONObject out = new JSONObject();
        Double[] values = mDatabaseHelper.getCalibrationValues().get(exercise);
        try {
            // A missing exercise gives an object holding only the error tag, never a partial
            // result.
            if (values == null) {
                out.put(ConstantsClass.JSON_ERROR_TAG, ConstantsClass.JSON_NO_CALIBRATION_MSG);
            } else {
                out.put(ConstantsClass.JSON_CALIBRATION_EXERCISE_NAME, exercise)
                        .put(ConstantsClass.JSON_CALIBRATION_MEAN_NAME, values[0])
                        .put(ConstantsClass.JSON_CALIBRATION_SD_NAME, values[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    public double meanActivityIndexLastSamples(int epoch, int session) {
        return mDatabaseHelper.meanActivityIndex(epoch, session);
    }

    public int getLastActivitySess() {
        // -1 means that no activity session has been opened yet.
        return getSharedPreferences(ConstantsClass.PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
                .getInt(ConstantsClass.LAST_ACTIVITY_SESSION, -1);
    }

    public void deleteTables() {
        // Empties both data tables and both calibration tables; the activity session counter in
        // preferences is not reset.
        for (String table : new String[]{ConstantsClass.TABLE_BT_SENSOR_AI, ConstantsClass.TABLE_BT_SENSOR_RAW,
                ConstantsClass.TABLE_RAW_to_AI_BLE, ConstantsClass.TABLE_CALIBRATION_MODEL,
                ConstantsClass.TABLE_CALIBRATION_MODEL_RAW}) {
            mDatabaseHelper.emptyTable(table);
        }
    }
}
