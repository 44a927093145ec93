package com.dalsatra.nixpaint.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvetra.dalsatra_lib.DeviceScanner;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.util.Pair;
import com.dalsatra.nixpaint.util.RssiComparator;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog that scans for a single nearby device, hands it to the listener, then shows data, blink
 * and battery progress. Any failure switches it to an error state with one enabled OK button.
 */
public class ConnectDeviceDialogFragment extends DialogFragment {

    // log tag
    private static final String TAG = ConnectDeviceDialogFragment.class.getSimpleName();

    // activity instance
    private FragmentActivity activity;

    private Context context;

    // root view of dialog fragment
    private View dialogView;

    // wrapper for searching
    private DeviceScanner scanner;

    private Dialog dialog;

    // ui components
    private ImageView searchingCheckbox;
    private ImageView deviceDataCheckbox;
    private ImageView blinkCheckbox;
    private ImageView batteryCheckbox;
    private ImageView progressIcon;
    private ProgressBar progressBar;
    private TextView progressLabel;

    private TextView searchingLabel;
    private TextView deviceDataLabel;
    private TextView blinkLabel;
    private TextView batteryLabel;
    private TextView connectionErrorLabel;

    // scanning helpers
    private ArrayList<Pair<BluetoothDevice, Integer>> scanResults = new ArrayList<>();
    /**
     * Null until a scan actually starts. A scan that fails to start never creates it, which is why
     * onDismiss checks for null.
     */
    private CountDownTimer scanTimer;
    /**
     * Counts 2.5 s timer ticks in the current scan. It is reset per scan so every scan waits
     * through the same warm-up.
     */
    private int ticks;
    /**
     * Assigned only after startScan returns. The first read is on the fourth timer tick, so it is
     * set by then.
     */
    private String deviceType;

    // device address for reconnecting
    private String reconnectAddress;

    // when true the dialog is dismissed as soon as it becomes active again
    private Boolean autoDismiss = false;

    // listener of interface events
    private ConnectDeviceListener listener;

    // indicate that device has been found
    private boolean deviceFound = false;

    // called when scanner finds device
    private BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {

        // Addresses are compared as strings, so a device heard again updates its entry. Each
        // address appears at most once in scanResults.
        boolean found = false;

        // update rssi if already added device arrives in scan results
        for (Pair<BluetoothDevice, Integer> pair: scanResults) {

            if (pair.first.getAddress().compareTo(device.getAddress()) == 0) {

                // Keeps only the latest reading. The sort below then makes element 0 the strongest
                // current signal.
                pair.second = rssi;
                found = true;
            }
        }

        // gather all the devices of interest in scan
        if (!found) {

            scanResults.add(new Pair<>(device, rssi));
        }

        // sort by descending signal strength
        Collections.sort(scanResults, new RssiComparator());
    };

    /**
     * bind user interface components
     */
    private void bindViews() {

        // images to display progress and connnection states
        searchingCheckbox 	= dialogView.findViewById(R.id.checkbox_searching);
        deviceDataCheckbox 	= dialogView.findViewById(R.id.checkbox_device_data);
        blinkCheckbox		= dialogView.findViewById(R.id.checkbox_blink);
        batteryCheckbox 	= dialogView.findViewById(R.id.checkbox_battery);

        // final result, success or error
        progressIcon 		= dialogView.findViewById(R.id.progress_icon);
        progressBar			= dialogView.findViewById(R.id.progressBar);
        progressLabel		= dialogView.findViewById(R.id.progress_label);

        // textual labels alongside images
        searchingLabel 		= dialogView.findViewById(R.id.searching_label);
        deviceDataLabel 	= dialogView.findViewById(R.id.device_data_label);
        blinkLabel			= dialogView.findViewById(R.id.device_blink_label);
        batteryLabel 		= dialogView.findViewById(R.id.device_battery_label);

        // connection error label supplies extra detail when connection errors occur
        connectionErrorLabel = dialogView.findViewById(R.id.connection_error);

        // initialize labels
        searchingLabel.setText(getString(R.string.device_searching));
        deviceDataLabel.setText(getString(R.string.device_data_waiting));
        batteryLabel.setText(getString(R.string.device_battery_check));

        // Built together with the views, so there is one scanner per dialog instance.
        scanner = new DeviceScanner(context);

        setCancelable(false);
    }

    /**
     * Callers set connectionErrorLabel text before calling this. Only the error icon, that label
     * and an enabled OK button stay visible.
     */
    private void showErrorState() {

        searchingCheckbox.setVisibility(View.GONE);
        deviceDataCheckbox.setVisibility(View.GONE);
        blinkCheckbox.setVisibility(View.GONE);
        batteryCheckbox.setVisibility(View.GONE);

        searchingLabel.setVisibility(View.GONE);
        deviceDataLabel.setVisibility(View.GONE);
        blinkLabel.setVisibility(View.GONE);
        batteryLabel.setVisibility(View.GONE);

        progressLabel.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        progressIcon.setVisibility(View.VISIBLE);

        connectionErrorLabel.setVisibility(View.VISIBLE);

        setCancelButton(context.getString(R.string.ok), true);
    }

    /**
     * Scans for 30 s. From 7.5 s on, it checks the strongest result every 2.5 s. It connects only
     * when exactly one device is above -60 dBm; two such devices, or none by the end, give an
     * error.
     */
    private void startScan() {

        // Reset so a rescan waits the full warm-up again and can report a device or an error.
        ticks = 0;
        deviceFound = false;

        // clear old list of scan results
        scanResults.clear();

        // scan for devices
        scanner.startScan(scanCallback, 30000);

        // If the scan is not running right after startScan, it could not start. No timer is
        // created in that case.
        if (!scanner.isScanning()) {

            // prevent any further device scanning
            dismiss();

            Toast.makeText(context,
                    context.getString(R.string.bluetooth_state_error),
                    Toast.LENGTH_LONG).show();
        } else {

            // scan timeout; an earlier scan's timer must not finish during this one
            if (scanTimer != null) {

                scanTimer.cancel();
            }
            scanTimer = new CountDownTimer(30000, 2500) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // already found a single device and connecting to it
                    if (deviceFound) {

                        return;
                    }

                    // wait 7.5 seconds before looking at scan results
                    if (ticks++ < 3) {

                        return;
                    }

                    if (scanResults.size() > 0) {

                        // take first scan result for further processing
                        Pair<BluetoothDevice, Integer> pair = scanResults.get(0);

                        // RSSI is in dBm, where less negative is stronger. For example, -55 passes
                        // the -60 threshold and -70 does not.
                        long rssi = pair.second;
                        // -100 stands in when only one device is known, so it can never pass the
                        // -60 check below.
                        long nextRssi = -100;

                        // if scan result has more than one device take RSSI from second one
                        if (scanResults.size() > 1) {

                            nextRssi = scanResults.get(1).second;
                        }

                        String address = pair.first.getAddress();

                        Log.d(TAG, "Found device " + address + " with RSSI " + String.format("%d", rssi));

                        // only connect to device if RSSI is above threshold
                        if (rssi > -60) {

                            // cancel timeout
                            scanTimer.cancel();

                            // indicate that a device is found
                            deviceFound = true;

                            // Two devices both above -60 dBm, e.g. -50 and -58, cannot be told
                            // apart. The user gets an error instead of a connection to an
                            // arbitrary one.
                            if (nextRssi > -60) {

                                // stop scanning
                                scanner.stopScan();

                                connectionErrorLabel.setText(getString(R.string.device_search_multiple, deviceType));
                                showErrorState();
                            } else { // ideally, only one device in list

                                // cancel should cancel connection attempt
                                setCancelButton(context.getString(R.string.cancel), false);

                                // tell activity we're moving forward with identified device
                                scanner.stopScan();
                                // Reached at most once per scan, because deviceFound makes later
                                // ticks return early.
                                listener.onDeviceFound(pair.first);

                                searchingCheckbox.setVisibility(View.VISIBLE);
                                searchingCheckbox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkmark));
                                searchingCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));

                                searchingLabel.setText(getString(R.string.device_found));
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {

                    // already connecting to found device
                    if (deviceFound) {

                        return;
                    }

                    // show error state if device not found
                    connectionErrorLabel.setText(R.string.device_search_timeout);

                    // Reached only when no device passed -60 dBm within 30 s, since the timer is
                    // cancelled whenever one does.
                    showErrorState();
                }
            }.start();
        }
    }

    /**
     * Set text and state for cancel button
     *
     * @param text  Can be "Cancel" or "Ok", depending on state of sub-views
     * @param enabled True when accepting user input, false otherwise
     */
    private void setCancelButton(String text, boolean enabled) {

        // The button exists only once the AlertDialog from onCreateDialog has been shown.
        Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setText(text);
        button.setEnabled(enabled);

        setCancelable(enabled);
    }

    /**
     * Called when fragment view becomes visible
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set by the delayed task in showBatteryLevel when isResumed() returned false at that moment.
        if (autoDismiss) {
            dismiss();
            return;
        }

        // Both null and an empty address fall through to a new scan.
        if (reconnectAddress != null && !reconnectAddress.isEmpty()) {

            // indicate reconnecting on UI
            searchingLabel.setText(getString(R.string.device_reconnecting));
            searchingCheckbox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkmark));
            searchingCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
        } else {

            // start scanning for new device
            startScan();
        }

        // helps build error text for multiple devices
        Resources res = getResources();

        if (res.getBoolean(R.bool.isTab)) {

            deviceType = getString(R.string.device_tablet);
        } else {

            deviceType = getString(R.string.device_phone);
        }

        // Notified in both the reconnect and the new-scan case.
        listener.onConnectRequested();
    }

    /**
     * Inflate the UI
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog and its views are built once and reused, so bindViews and the scanner setup
        // run only on the first call.
        if (dialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

            // inflate dialog view
            builder.setView(dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_connect, null));

            // set negative button
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> {

                // connection was cancelled!
                dismiss();
            });

            bindViews();

            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Update when connection to device times out
     */
    void showConnectTimeout() {

        connectionErrorLabel.setText(R.string.device_connect_timeout);

        showErrorState();
    }

    /**
     * Retrieve activities and resources needed by fragment
     *
     * @param context   Application activity context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        try {

            // activity containing the fragment
            this.activity = getActivity();

        } catch (ClassCastException e) {

            // must extend FragmentActivity in order to user fragments effectively
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    /**
     * Marks the connection as complete. A level below 20 shows the alert icon; 20 and above uses
     * the battery image passed through applyFadeMask with the level. For example, 19 gives the
     * alert icon and 20 the masked image.
     */
    void showBatteryLevel(int level) {

        // get battery image
        if (level < 20) {

            batteryCheckbox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_alert));
        } else {

            Bitmap origImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery);
            Bitmap maskedImage = ShareHelper.applyFadeMask(level, origImage);

            BitmapDrawable drawable = new BitmapDrawable(getResources(), maskedImage);
            batteryCheckbox.setImageDrawable(drawable);
        }

        batteryCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
        batteryLabel.setText(getString(R.string.device_battery_level, level));

        // display connection success
        progressLabel.setText(getString(R.string.device_connected));
        progressBar.setVisibility(View.INVISIBLE);
        progressIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkmark_circle));
        progressIcon.setVisibility(View.VISIBLE);

        // change text of cancel button to "ok"
        setCancelButton(context.getString(R.string.ok), true);

        // call closes dialog if visible
        Handler handler = new Handler();
        // The 10 s delay keeps the success state on screen. If isResumed() is false by then, the step is
        // deferred to onResume through autoDismiss.
        handler.postDelayed(() -> {

            if (isResumed()) {

                dismiss();
            } else {

                autoDismiss = true;
            }
        }, 10000);
    }

    /**
     * Must not be null, because the Boolean is unboxed. True marks both the data and blink rows
     * done; false resets only the data row and leaves the blink row as it was.
     */
    void updateDataStatus(Boolean isBlinking) {

        if (isBlinking) {

            // update ui components
            deviceDataCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            blinkCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));

            deviceDataCheckbox.setVisibility(View.VISIBLE);
            blinkCheckbox.setVisibility(View.VISIBLE);

            deviceDataLabel.setText(getString(R.string.device_data_received));
            blinkLabel.setText(getString(R.string.device_blinked));

        } else {

            deviceDataLabel.setText(getString(R.string.device_data_waiting));
            deviceDataCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.darkGray));
        }
    }

    void setListener(ConnectDeviceListener listener) {

        this.listener = listener;
    }

    /**
     * Read in onResume, so it only takes effect if set before that runs.
     */
    void setReconnectAddress(String address) {

        reconnectAddress = address;
    }

    /**
     * Clean up any resources allocated within this dialog fragment
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, including after a successful connection. The listener
        // therefore always gets onCancelled when one is set.
        super.onDismiss(dialog);

        if (scanner.isScanning()) {

            // stop scanning in the background
            scanner.stopScan();
        }

        // cancel timer if still active
        if (scanTimer != null) {

            scanTimer.cancel();
        }

        // cleanup connection
        if (listener != null) {

            // connection timed out or explicitly cancelled
            listener.onCancelled();
        }
    }

    /**
     * Interface between activity and fragment
     */
    public interface ConnectDeviceListener {

        /**
         * Called at most once per scan, with the single device above the RSSI threshold.
         */
        void onDeviceFound(BluetoothDevice device);

        /**
         * Sent from onDismiss on every close, not only on user cancel.
         */
        void onCancelled();

        void onConnectRequested();
    }
}
