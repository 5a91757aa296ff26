/*
 * Manages one BLE sensor on behalf of a single activity. The constructor requests permissions,
 * turns the adapter on, restores the last remembered device address, registers a broadcast
 * receiver and starts a low-latency scan. A scan result is accepted if its address matches the
 * remembered one, or if its advertisement carries a fixed byte pattern; in the second case the
 * address is saved first. Accepting a result binds BluetoothLeService, and once bound the service
 * connects to that address. Connection and data broadcasts from the service then update mConnected
 * and three reusable JSONObjects, which callers poll through getters while issuing commands that
 * are forwarded only while the service is bound and connected.
 */
package kbz.s4h.S4HDCM;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

public class BLELibrary {
    /**
     * Only intents carrying one of these four actions reach the receiver, because
     * getGattUpdateIntentFilter registers exactly these strings.
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    private Handler mHandler;
    private static final long SCAN_PERIOD = 10000;
    private Context mContext;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set true or false only by the connected and disconnected broadcasts, and reset to false
     * whenever the service binds; every device command is gated on it.
     */
    private boolean mConnected = false;
    /**
     * Compared against every scan result's address. pairNewDevice clears it to empty so no result
     * matches by address until a new device is accepted by its advertisement.
     */
    private String lastDeviceAddress = "";
    private BluetoothAdapter mBluetoothAdapter;
    private SharedPreferences sharedPref;

    /**
     * Mutated in place by the receiver, and the getters hand out these same instances, so each
     * object only ever holds the latest sample. JSON_DEVICE_ACC is only seeded in createJSONs.
     */
    private JSONObject JSON_AI, JSON_RAW, JSON_STATE, JSON_DEVICE_ACC;

    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothGatt mGatt;

    /**
     * The context must be an Activity. It is cast to Activity for the permission request on
     * Android M and later, and it is compared against destroyed activities to decide when to clean
     * up.
     */
    public BLELibrary(Context context){
        mContext = context;
        PackageManager pm = context.getPackageManager();
        // Missing BLE support only shows a toast; construction continues and the later scanner
        // calls still run.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE not supported", Toast.LENGTH_SHORT).show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission request is asynchronous, so the scan started at the end of the
            // constructor begins whether or not the user has granted anything yet.
            ActivityCompat.requestPermissions((Activity) context, ConstantsClass.permissions, ConstantsClass.PERMISSION_REQUEST_CODE);
        }
        // Must run before the receiver is registered, so the first broadcast finds non-null
        // objects to put into.
        createJSONs();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        assert bluetoothManager != null;
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(!mBluetoothAdapter.isEnabled()){
            // enable() returns before the adapter is on, so the scanner fetched next may be null;
            // scanLeDevice retries fetching it.
            mBluetoothAdapter.enable();
        }
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // With an empty filter list every advertising device is reported to mScanCallback, which
        // does its own matching.
        filters = new ArrayList<>();
        sharedPref = mContext.getSharedPreferences("sPreferencesBLELib",
                Context.MODE_PRIVATE);
        // Restores the address saved by mScanCallback, so a sensor paired in an earlier run is
        // reconnected by address without its advertisement pattern.
        lastDeviceAddress = sharedPref.getString("lastMacAddress", "");

        BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // For data broadcasts the TYPE extra selects which JSON object to update. Any
                // missing numeric extra falls back to -1, so an ACTIVITY intent without SAMPLE
                // stores SAMPLE = -1.
                if (ACTION_DATA_AVAILABLE.equals(action)) {
                    if (intent.hasExtra("TYPE")){
                        if (intent.getStringExtra("TYPE").equals("ACTIVITY")){
                            int session = intent.getIntExtra("SESSION", -1);
                            int sample = intent.getIntExtra("SAMPLE", -1);
                            double ai = intent.getDoubleExtra("AI", -1);
                            String exercise = intent.getStringExtra("EXERCISE");
                            String level = intent.getStringExtra("MVPA");

                            try {
                                // put replaces the existing key, so the object keeps the same key
                                // set and holds only the newest values.
                                JSON_AI.put("SESSION", session).put("SAMPLE", sample).put("AI", ai).put("EXERCISE", exercise)
                                    .put("MVPA", level);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // RAW and STATE form one if/else chain that is separate from the ACTIVITY
                        // test, so an ACTIVITY intent is also compared against both and matches
                        // neither.
                        if (intent.getStringExtra("TYPE").equals("RAW")){
                            int session = intent.getIntExtra("SESSION", -1);
                            int sample = intent.getIntExtra("SAMPLE", -1);
                            double accX = intent.getDoubleExtra("ACCX", -1);
                            double accY = intent.getDoubleExtra("ACCY", -1);
                            double accZ = intent.getDoubleExtra("ACCZ", -1);
                            double AIFromRAW = intent.getDoubleExtra("AIFROMRAW", -1);
                            String bodypositiondetection = intent.getStringExtra("BODYPOSITION");
                            String bodyposturedetection = intent.getStringExtra("POSTURE");

                            try {
                                JSON_RAW.put("SESSION", session).put("SAMPLE", sample).put("ACCX", accX)
                                    .put("ACCY", accY).put("ACCZ", accZ).put("AIFROMRAW", AIFromRAW)
                                    .put("BODYPOSITION", bodypositiondetection)
                                    .put("POSTURE", bodyposturedetection);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (intent.getStringExtra("TYPE").equals("STATE")){
                            String status = intent.getStringExtra("STATUS");
                            int raw_battery = intent.getIntExtra("BATTERY_RAW", -1);
                            int battery_percentage = intent.getIntExtra("BATTERY_PERCENTAGE", -1);
                            String mem_status = intent.getStringExtra("MEM_STATUS");
                            int mem_Free = intent.getIntExtra("MEM_FREE", -1);
                            int samples_to_download = intent.getIntExtra("SAMPLES_TO_DOWNLOAD", -1);

                            try {
                                JSON_STATE.put("STATUS", status).put("BATTERY_RAW", raw_battery)
                                    .put("BATTERY_PERCENTAGE", battery_percentage)
                                    .put("MEM_STATUS", mem_status).put("MEM_FREE", mem_Free)
                                    .put("SAMPLES_TO_DOWNLOAD", samples_to_download);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (ACTION_GATT_CONNECTED.equals(action)) {
                    // These two branches are the only places that change mConnected from
                    // broadcasts.
                    mConnected = true;
                    Log.d(TAG, "onReceive: connected");
                } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                    mConnected = false;
                    Log.d(TAG, "onReceive: disconected");
                }
            }
        };

         mContext.registerReceiver(mGattUpdateReceiver, getGattUpdateIntentFilter());
         // Release the receiver, the scan and the service when the activity is destroyed.
         final Application application = (Application) mContext.getApplicationContext();
         // The lifecycle callbacks are application-wide, so they fire for every activity in the
         // process.
         application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
             @Override
             public void onActivityDestroyed(Activity activity) {
                 // Events for any other activity are ignored; only destruction of the activity
                 // passed to the constructor tears things down.
                 if (activity != mContext) return;
                 stopScan();
                 mContext.unregisterReceiver(mGattUpdateReceiver);
                 // Unbinding only when mBluetoothLeService is set matches the cases where a bind
                 // completed and was not already undone by pairNewDevice.
                 if (mBluetoothLeService != null) mContext.unbindService(mServiceConnection);
                 // Removing itself stops this object from being called for later activity events.
                 application.unregisterActivityLifecycleCallbacks(this);
             }
             @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
             @Override public void onActivityStarted(Activity activity) {}
             @Override public void onActivityResumed(Activity activity) {}
             @Override public void onActivityPaused(Activity activity) {}
             @Override public void onActivityStopped(Activity activity) {}
             @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
         });
         startScan();
    }

    /**
     * Seeds every key with 0 or an empty string, so callers can read every field before the first
     * broadcast arrives.
     */
    private void createJSONs(){
        try {
            JSON_AI = new JSONObject()
                    .put("SESSION", 0)
                    .put("SAMPLE", 0)
                    .put("AI", 0)
                    .put("EXERCISE", "")
                    .put("MVPA", "");

            JSON_RAW = new JSONObject()
                    .put("SESSION", 0)
                    .put("SAMPLE", 0)
                    .put("ACCX", 0)
                    .put("ACCY", 0)
                    .put("ACCZ", 0)
                    .put("AIFROMRAW", 0)
                    .put("BODYPOSITION", "")
                    .put("POSTURE", "");

            JSON_STATE = new JSONObject()
                    .put("STATUS", "")
                    .put("BATTERY_RAW", 0)
                    .put("BATTERY_PERCENTAGE", 0)
                    .put("MEM_STATUS", "")
                    .put("MEM_FREE", 0)
                    .put("SAMPLES_TO_DOWNLOAD", 0);

            JSON_DEVICE_ACC = new JSONObject()
                    .put("ACCX", 0)
                    .put("ACCY", 0)
                    .put("ACCZ", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog only when both the GPS and the network location providers are off. Cancel
     * just dismisses it, and the positive button opens the system location settings from mContext.
     */
    private void checkLocationEnabled(){
        LocationManager lm = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        assert lm != null;
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(!gps_enabled && !network_enabled) {
            // notify user
            android.app.AlertDialog.Builder dialog
                    = new android.app.AlertDialog.Builder(mContext);
            dialog.setMessage("GPS not enabled");
            dialog.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mContext.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });

            dialog.show();
        }
    }

    /**
     * Forgets the current device, drops the service binding and rescans, so the next device is
     * accepted only through its advertisement pattern. Only the in-memory address is cleared; the
     * stored preference keeps the old address until a new one is saved.
     */
    public void pairNewDevice(){
        lastDeviceAddress = "";
        disconnect();
        if(mBluetoothLeService != null ){
            mBluetoothLeService.disconnect();
            mContext.unbindService(mServiceConnection);
            // Unbinding does not trigger onServiceDisconnected, so the field is cleared here. With
            // it null, connect() falls back to scanning.
            mBluetoothLeService = null;
        }
        // A Handler created without a Looper uses the calling thread's looper, so this method must
        // be called on a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 1000);
    }

    /**
     * true starts the scan and false stops it. Both use the same mScanCallback instance, which is
     * what the scanner uses to identify the scan to stop.
     */
    private void scanLeDevice(final boolean enable) {
        // Enabling the adapter is asynchronous, so the scanner may only exist after the start.
        if (mLEScanner == null) mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mLEScanner == null) return;
        if (enable) {
            mLEScanner.startScan(filters, settings, mScanCallback);

        } else {
            mLEScanner.stopScan(mScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("onLeScan", device.toString());

                    connectToDevice(device);
                }
            });
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // A result from the remembered address binds the service at once, without inspecting
            // its advertisement.
            if(result.getDevice().getAddress().equals(lastDeviceAddress)){
                connectBLEDevice();
            }
            else{
                //get data from broadcasted packet
                if (result.getScanRecord() == null || result.getScanRecord().getBytes().length <= 18) return;
                byte[] broadcastBytes = result.getScanRecord().getBytes();
                //get bytes from broadcast bytes
                int btc_id = broadcastBytes[5] & 0xff;
                int btc_frame = broadcastBytes[6] & 0xff;
                int button = broadcastBytes[18] & 0xff;

                Log.d("scan callback", "btc_id: " + btc_id + "; btc_frame: " + btc_frame
                    + "; button: " + button);

                // All three bytes must match at once. The accepted address is persisted, so later
                // scans, including those in future runs, match it by address instead.
                if(btc_id == 191 && btc_frame == 34 && button == 1){
                    lastDeviceAddress = result.getDevice().getAddress();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("lastMacAddress", lastDeviceAddress);
                    // apply() writes in the background and does not report failure; the in-memory
                    // address is already updated either way.
                    editor.apply();
                    connectBLEDevice();
                }
            }
        }
    };

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback gattCallback =
        new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {
                Log.i("onConnectionStateChange", "Status: " + status);
                // A connected link starts service discovery; a disconnect or any other state is
                // only logged and does not touch mGatt.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.i("gattCallback", "STATE_CONNECTED");
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.e("gattCallback", "STATE_DISCONNECTED");
                        break;
                    default:
                        Log.e("gattCallback", "STATE_OTHER");
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                List<BluetoothGattService> services = gatt.getServices();
                Log.i("onServicesDiscovered", services.toString());
                // The read targets the first characteristic of the second discovered service. The
                // read result is only logged in onCharacteristicRead, which then closes the link.
                gatt.readCharacteristic(services.get(1).getCharacteristics().get(0));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic
                                                     characteristic, int status) {
                Log.i("onCharacteristicRead", characteristic.toString());
                gatt.disconnect();
            }

        };

    /**
     * Opens a direct GATT connection (autoConnect false) and stops scanning. mGatt is assigned
     * only here, so once it is set, later calls do nothing.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            mGatt = device.connectGatt(mContext, false, gattCallback);
            scanLeDevice(false);// will stop after first device detection
        }
    }

    /**
     * Binding is asynchronous; the actual device connection happens in onServiceConnected.
     * BIND_AUTO_CREATE creates the service if it is not running. The scan is stopped so that
     * further results do not repeat the bind.
     */
    private void connectBLEDevice(){
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        stopScan();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the service to return a BluetoothLeService.LocalBinder, meaning it
            // runs in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // An initialization failure is only logged, and the connect call below still runs.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(lastDeviceAddress);
            // Connected only once the GATT link reports it (ACTION_GATT_CONNECTED).
            mConnected = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service's process is lost, not after unbindService.
            // Clearing the field makes commands no-ops and makes connect() rescan.
            mBluetoothLeService = null;
            Log.d(TAG, "onServiceDisconnected: sensor disconnected");
        }
    };


    // Service with functions
    public boolean isSensorConnected(){
        return mConnected;
    }

    public void startScan(){
        scanLeDevice(true);
    }

    public void stopScan(){
        scanLeDevice(false);
    }

    /**
     * This and the other device commands do nothing silently when the service is unbound or
     * mConnected is false; callers get no indication of whether the command was sent.
     */
    public void stopRecording(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.idleState();
    }

    public void startActivityIndex(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.activityState();
    }

    public void startRAW(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.rawState();
    }

    public void deviceState(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.getState();
    }

    public void downloadSamples(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.downloadSamples();
    }

    public void deleteMemory(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.deleteInternalMemory();
    }

    public void shutDownDevice(){
        if (mBluetoothLeService != null && mConnected){
            mBluetoothLeService.shutDownBLE();
            // After the shutdown command, the GATT link is also dropped through the service. The
            // binding stays, so a later connect() tries the same address.
            disconnect();
        }
    }

    /**
     * The four calibration labels are the same strings that getCalibrationValue accepts, so each
     * stored calibration can be read back with the same name.
     */
    public void calibrateStill(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.calibrate("Still");
    }

    public void calibrateSlowWalking(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.calibrate("Walking");
    }

    public void calibrateFastWalking(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.calibrate("Brisk Walking");
    }

    public void calibrateRunning(){
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.calibrate("Running");
    }

    /**
     * Keeps the binding and the remembered address, so connect() can reconnect without a new scan.
     */
    public void disconnect(){
        if(mBluetoothLeService != null ){
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * With a bound service this reconnects to the remembered address. Otherwise it scans, and
     * mScanCallback rebinds once it sees the remembered address or the advertisement pattern.
     */
    public void connect(){
        if(mBluetoothLeService != null ){
            boolean result = mBluetoothLeService.connect(lastDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
        else{
            startScan();
        }
    }

    /**
     * Static, so other components can register for the same four actions without an instance.
     */
    public static IntentFilter getGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * These getters return the live objects the receiver keeps updating, so a caller holding a
     * reference sees later samples overwrite earlier ones.
     */
    public JSONObject getAIJSON(){
        return JSON_AI;
    }

    public JSONObject getRAWJSON(){
        return JSON_RAW;
    }

    public JSONObject getStateJSON(){
        return JSON_STATE;
    }

    /**
     * Returns an empty object when the service is unbound, and an object with only an ERROR key
     * for an unrecognized exercise name. Unlike the commands, it does not require mConnected.
     */
    public JSONObject getCalibrationValue(String exercise){
        JSONObject out = new JSONObject();
        if (mBluetoothLeService != null){
            switch (exercise) {
                case "Still":
                    out = mBluetoothLeService.getCalibration("Still");
                    break;
                case "Walking":
                    out = mBluetoothLeService.getCalibration("Walking");
                    break;
                case "Brisk Walking":
                    out = mBluetoothLeService.getCalibration("Brisk Walking");
                    break;
                case "Running":
                    out = mBluetoothLeService.getCalibration("Running");
                    break;
                default:
                    try {
                        out.put("ERROR", "No such exercise");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        return out;
    }

    /**
     * Returns -1 when the service is unbound. Otherwise the epoch and session arguments are passed
     * unchanged to the service.
     */
    public double meanActivityIndex(int epoch, int session) {
        if (mBluetoothLeService != null)
            return mBluetoothLeService.meanActivityIndexLastSamples(epoch, session);
        else
            return -1;
    }

    /**
     * Returns -1 when unbound, so callers cannot tell that case apart from a session value of -1
     * returned by the service.
     */
    public int getLastSession(){
        if (mBluetoothLeService != null)
            return mBluetoothLeService.getLastActivitySess();
        else
            return -1;
    }

    /**
     * Requires only a bound service, not a connected sensor, unlike the device commands.
     */
    public void deleteTables(){
        if (mBluetoothLeService != null)
            mBluetoothLeService.deleteTables();
    }

    /**
     * The exercise string is forwarded unchecked, unlike the fixed labels used by the calibrate
     * methods.
     */
    public void calibrateRaw(String exercise) {
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.calibrateRaw(exercise);
    }

    /**
     * Gated the same way as the device commands: it does nothing unless the service is bound and
     * mConnected is true.
     */
    public void changeLabel(String exercise) {
        if (mBluetoothLeService != null && mConnected)
            mBluetoothLeService.changeLabel(exercise);
    }
}
