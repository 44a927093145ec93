/*
 * Drives a screen that connects to a Bluetooth color sensor, takes single scans and lists the
 * closest paint colors from a library that InteriorDatabaseHelper loads. A ConnectionState field
 * tracks progress. The bottom button reads it to either open ConnectDeviceDialogFragment or start
 * a scan, and the NixDevice callbacks and scanTimer move it forward while updating the shared
 * info, swatch and match views. Each scan's Lab value is stamped onto every loaded PaintColor, the
 * list is sorted and cut to 25 rows, and section headers are chosen from delta E thresholds of 2
 * and 5. The hosting activity must implement ScanFragmentListener, and onCreate, onCreateView and
 * initViews all rely on the context, activity and listener that onAttach stores.
 */
package com.dalsatra.nixpaint.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorSensor;
import com.zenvetra.dalsatra_lib.NixDevice;
import com.zenvetra.dalsatra_lib.NixDeviceCallback;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.LibraryBrowserAdapter;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintAnalytics;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.PassiveVideoView;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

public class ScanFragment extends Fragment
{

	//region Constants and Objects

	private static String screenName;
	/**
	 * Obtained in onCreate, so onViewCreated and every callback that logs assume onCreate has
	 * already run.
	 */
	private FirebaseAnalytics        analytics;

	/**
	 * Set in onAttach from the hosting activity and used for screen refreshes, match selection,
	 * region and database download requests.
	 */
	private ScanFragmentListener listener;

	/**
	 * Both are captured in onAttach; context is the one passed to onAttach and backs every string,
	 * preference and dialog in this class.
	 */
	private FragmentActivity activity;
	private Context          context;

	/**
	 * Flow: disconnected becomes connecting (onConnecting), then connected (onConnected), then
	 * scanning (button press), then back to connected after a result, a timeout or an
	 * ambient-light error. A nonzero GATT status sets gattError, and onDisconnected returns any
	 * state to disconnected.
	 */
	public enum ConnectionState {
		disconnected, searching, connecting, connected, scanning, gattError
	}

	/**
	 * Set to disconnected in initViews; the bottom button acts only in the disconnected and
	 * connected states.
	 */
	public           ConnectionState  connectionState;
	private          View             rootView;
	/**
	 * Rebuilt on each connection attempt, either from the saved address on a connect press or from
	 * a device the connect dialog finds; always wired to sensorCallback.
	 */
	public           NixDevice        sensor;
	/**
	 * Only onBatteryUpdated sets this text; the percent is clamped, so a reading of 104 shows
	 * "100%".
	 */
	public           String           progressText;
	public           int              progress;
	/**
	 * These are filled by loadSensorState once connected; the serial is also sent with the
	 * device-connected analytics event.
	 */
	public           String           sensorSerial;
	public           String           sensorName;
	public           String           sensorFirmware;
	public           String           sensorModel;
	/**
	 * Phone or tablet label, chosen from R.bool.isTab and inserted into the connect hint.
	 */
	private          String           deviceType;
	private          ShowcaseView     toolbarShowcase;
	private          ShowcaseView     swatchShowcase;
	private          Vibrator         vibrator;
	/**
	 * Full deduplicated library list. showMatches sorts it in place, and the click, long-click and
	 * scroll handlers index into it, relying on its first rows matching the adapter's rows.
	 */
	private          ArrayList<PaintColor> matches;
	private          LibraryBrowserAdapter matchAdapter;
	/**
	 * Lab value of the last successful scan; null means there is no result to show. It is cleared
	 * at scan start and on disconnect, and onResume checks it to decide whether to redraw matches.
	 */
	private          double[]         scannedColor;
	/**
	 * Created anew on every connect press. onDisconnected (when still connecting or after a scan
	 * failure) and onApiCheckFailed call into it.
	 */
	private          ConnectDeviceDialogFragment connectDialog;
	/**
	 * Built once in initViews as non-cancelable; onDisconnected makes it cancelable before
	 * dismissing it.
	 */
	private          ProgressDialog              progressDialog;

	// Controls
	private RelativeLayout   infoContainer;
	private TextView         infoHeader;
	private TextView         infoHint;
	private PassiveVideoView videoView;
	private Button           bottomButton;
	private RelativeLayout   scannedSwatch;
	private View             swatch;
	private ImageView        swatchImage;
	private ImageView        swatchStatus;
	private TextView         colorBrandLabel;
	private TextView         matchTitle;
	private RelativeLayout   matchListContainer;
	private View             matchListHeader;
	private ListView         matchList;

	/**
	 * Turns sensor events into state changes and UI updates. Each handler reads connectionState to
	 * decide what applies.
	 */
	private NixDeviceCallback sensorCallback = new NixDeviceCallback()
	{
		@Override
		public void onBatteryUpdated()
		{
			progress = sensor.getBatteryPercent();
			// Clamped for display, so 104 becomes "100%", while progress keeps the raw value.
			progressText = String.format(Locale.US, "%d%%", progress > 100 ? 100 : progress);
			listener.refreshScreen();
		}

		@Override
		public void onStatusChanged()
		{

		}

		@Override
		public void onConnected()
		{
			// Acts only while a connection attempt is pending, so a connected event in any other
			// state changes nothing.
			if (connectionState == ConnectionState.connecting) {
				connectionState = ConnectionState.connected;
				loadSensorState();
				// The address is saved so the next connect press can build a NixDevice directly
				// from it.
				AppPreferences.setDeviceAddress(context, sensor.getAddress());

				// Value 2 is the state that onViewCreated reports as "true"; the user property is
				// written only when the stored state changes.
				if (AppPreferences.getUserHasNix(context) != 2) {
					AppPreferences.setUserHasNix(context, 2);
					analytics.setUserProperty("user_has_nix_state", "true");
				}

				sensor.setAmbientThreshold(50);

				listener.refreshScreen();
				if (connectionState != ConnectionState.scanning) {
					bottomButton.setVisibility(View.VISIBLE);
				}
				// The scan animation replaces the connect animation as the prompt for the next
				// step.
				playScanAnimation();

				infoHeader.setText(context.getString(R.string.title_get_started));
				infoHint.setText(
						context.getString(R.string.scan_hint, context.getString(R.string.action_scan)));

				scannedSwatch.setVisibility(View.VISIBLE);

				PaintAnalytics.logDeviceConnected(context, analytics, sensorSerial);
			}
		}

		@Override
		public void onDisconnected()
		{
			// The UI is reset to the connect prompt whatever the state. The branches below still
			// see the state from before the disconnect, since it is only reset at the end.
			swatchImage.setVisibility(View.VISIBLE);
			scannedSwatch.setVisibility(View.GONE);
			matchListContainer.setVisibility(View.GONE);

			infoHeader.setText(context.getString(R.string.title_get_started));
			infoHint.setText(context.getString(R.string.connect_hint, deviceType, context.getString(R.string.action_connect)));
			playConnectAnimation();
			infoContainer.setVisibility(View.VISIBLE);

			bottomButton.setText(context.getString(R.string.action_connect));
			bottomButton.setVisibility(View.VISIBLE);

			// Cleared so onResume does not redraw matches for a sensor that is gone.
			scannedColor = null;

			// A drop before onConnected means the attempt failed. The saved address is cleared, so
			// the next press does not rebuild a NixDevice from it.
			if (connectionState == ConnectionState.connecting) {
				connectDialog.showConnectTimeout();
				AppPreferences.setDeviceAddress(context, "");
			} else if (connectionState == ConnectionState.scanning || connectionState == ConnectionState.gattError) {
				// A disconnect mid-scan closes the progress dialog and stops the timer, so its
				// onFinish cannot later report a timeout on a disconnected sensor.
				progressDialog.setCancelable(true);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				scanTimer.cancel();
				// If scan fails & the fragment is still visible show disconnected error
				if (isResumed()) {
					// Dismiss connect dialog
					if (connectDialog.isResumed()) {
						connectDialog.dismiss();
					}
					// The error dialog and address reset happen only while this fragment is
					// resumed; in the background only the UI and state are reset.
					showDisconnectError();
					AppPreferences.setDeviceAddress(context, "");
				}
			}
			// Done last so the checks above can branch on the previous state.
			if (connectionState != ConnectionState.disconnected) {
				connectionState = ConnectionState.disconnected;
			}

			listener.refreshScreen();
		}

		@Override
		public void onApiCheckFailed(String lockString)
		{
			// The state is forced to disconnected before calling onDisconnected, so none of its
			// connecting or scanning branches run: no timeout and no disconnect error. The alert
			// that follows shows the lock string, and its Copy button puts it on the clipboard
			// under the label "lockString".
			connectDialog.dismiss();
			connectionState = ConnectionState.disconnected;
			onDisconnected();
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
			builder.setTitle(context.getString(R.string.api_check_fail_title));
			builder.setMessage(
					context.getString(R.string.api_check_fail_message) + "\n\n" + context.getString(R.string.title_note) + ": " + lockString);
			builder.setCancelable(true);
			builder.setPositiveButton(context.getString(R.string.copy), (dialog, id) -> {
				dialog.cancel();
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("lockString", lockString);
				clipboard.setPrimaryClip(clip);
			});
			builder.setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> dialog.cancel());

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		@Override
		public void onError(int errorCode, String message)
		{
			Log.d("ScanFragment", message);
			// Error code 2: too much ambient light
			if (errorCode == 2) {
				// Cancelling the timer stops a second, timeout message. Returning to connected
				// lets the bottom button start a new scan.
				scanTimer.cancel();
				Log.e("ScanFragment", "Too much ambient light");
				connectionState = ConnectionState.connected;
				swatchStatus.setVisibility(View.VISIBLE);
				if (AppPreferences.isHapticEnabled(context)) {
					// 3 sequential short vibrations
					long[] pattern = {0, 100, 50, 100, 50, 100};
					// Timings are in milliseconds, starting with a 0 ms delay, then alternating on
					// and off. The repeat index -1 plays the pattern once.
					vibrator.vibrate(pattern, -1);
				}
				bottomButton.setVisibility(View.VISIBLE);
				infoHeader.setText(context.getString(R.string.title_attention));
				// Joins the light hint and the scan hint with a single space.
				infoHint.setText(String.format(Locale.CANADA, "%s %s",
						context.getString(R.string.light_hint),
						context.getString(R.string.scan_hint, context.getString(R.string.action_scan))
				));
				playScanErrorAnimation();
				infoContainer.setVisibility(View.VISIBLE);
				progressDialog.cancel();
			}
		}

		@Override
		public void onGattStatus(int errorCode, String description)
		{
			// Every status is logged, including 0. Only a nonzero code marks gattError, which
			// onDisconnected treats like a failed scan and onCancelled treats like a pending
			// connection.
			PaintAnalytics.logGattError(analytics, errorCode);
			if (errorCode != 0) {
				connectionState = ConnectionState.gattError;
			}
		}

		@Override
		public void onConnecting() {
			// The button stays hidden while the link is set up. Its text is switched to Scan so it
			// is ready when onConnected shows it again.
			connectionState = ConnectionState.connecting;
			bottomButton.setVisibility(View.INVISIBLE);
			bottomButton.setText(context.getString(R.string.action_scan));
		}

		@Override public void onScanComplete(ArrayList<ColorSensor> colorSensors) {
			// Cancelled even when the state is not scanning, so a result that arrives in any state
			// still stops a pending timeout.
			scanTimer.cancel();

			// Only the first ColorSensor's reading is used.
			ColorSensor slot1 = colorSensors.get(0);

			// After a timeout the state is already connected, so a late result is dropped here.
			if (connectionState == ConnectionState.scanning) {
				connectionState = ConnectionState.connected;
				if (AppPreferences.isHapticEnabled(context)) {
					// 2 sequential short vibrations
					long[] pattern = {0, 100, 50, 100};
					vibrator.vibrate(pattern, -1);
				}

				// The swatch is painted with the sRGB reading, and the label gets a contrasting
				// text color computed from the same color.
				short[] srgb = slot1.getSrgbShortValues();
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setColor(Color.rgb(srgb[0],srgb[1], srgb[2]));
				swatch.setBackground(gradientDrawable);

				int contrastColor = ShareHelper.contrastTextColor(Color.rgb(srgb[0],srgb[1], srgb[2]));
				colorBrandLabel.setTextColor(contrastColor);

				// Must be stored before showMatches, which stamps this Lab value onto each
				// PaintColor.
				scannedColor = slot1.getLab();
				showMatches();

				bottomButton.setText(context.getString(R.string.action_scan));
				bottomButton.setVisibility(View.VISIBLE);
				swatchImage.setVisibility(View.INVISIBLE);
				bottomButton.setVisibility(View.VISIBLE);
				progressDialog.cancel();

				PaintAnalytics.logColorScanned(context, analytics, scannedColor);

				// Show feedback prompt after 30 scans
				int scanCount = AppPreferences.getScanCount(context);
				// Counting runs only until the prompt has been shown. For example, a stored count
				// of 30 becomes 31, which is over 30, so the prompt appears and the flag is set,
				// which stops further counting.
				if (!AppPreferences.isFeedbackPromptEnabled(context)) {
					++scanCount;
					if (scanCount > 30) {
						ShareHelper.showFeedbackPrompt(context);
						AppPreferences.setFeedbackPrompt(context, true);
					}
					AppPreferences.setScanCount(context, scanCount);
				}
			}
		}
	};

	/**
	 * Runs 10000 ms with 2000 ms ticks. onTick is empty, so only onFinish matters. It fires 10 s
	 * after a scan starts unless onScanComplete, the ambient-light error or onDisconnected cancels
	 * it first.
	 */
	private final CountDownTimer scanTimer = new CountDownTimer(10000,2000)
	{
		@Override
		public void onTick(long l)
		{

		}

		@Override
		public void onFinish()
		{
			Log.e("ScanFragment", "Color scan timed out");
			// Going back to connected lets the next press retry, and makes onScanComplete ignore a
			// result that arrives late.
			connectionState = ConnectionState.connected;
			if (AppPreferences.isHapticEnabled(context)) {
				// 3 sequential short vibrations
				long[] pattern = {0, 100, 50, 100, 50, 100};
				vibrator.vibrate(pattern, -1);
			}
			bottomButton.setVisibility(View.VISIBLE);
			infoHeader.setText(context.getString(R.string.title_attention));
			// Three nested strings: the timeout message wraps the scan hint, which wraps the Scan
			// action label.
			infoHint.setText(context.getString(R.string.error_scan_timeout, context.getString(R.string.scan_hint, context.getString(R.string.action_scan))));
			playScanAnimation();
			infoContainer.setVisibility(View.VISIBLE);
			progressDialog.cancel();
		}
	};

	/**
	 * Receives events from ConnectDeviceDialogFragment; only a found device and a cancel do
	 * anything here.
	 */
	private ConnectDeviceDialogFragment.ConnectDeviceListener connectCallback = new ConnectDeviceDialogFragment.ConnectDeviceListener()
	{
		@Override public void onConnectRequested()
		{

		}

		@Override public void onDeviceFound(BluetoothDevice device)
		{
			// Connection progress then arrives through sensorCallback, starting with onConnecting.
			connectToDevice(device);
		}

		@Override public void onCancelled()
		{
			// Only a pending attempt or a GATT failure is torn down; onDisconnected then resets
			// the UI.
			if (connectionState == ConnectionState.connecting || connectionState == ConnectionState.gattError) {
				Log.i("ScanFragment", "Cancelling connection attempt");
				sensor.disconnect();
			}
		}
	};

	//endregion

	//region Showcase View

	private OnShowcaseEventListener showcaseListener = new OnShowcaseEventListener()
	{
		@Override
		public void onShowcaseViewDidHide(ShowcaseView showcaseView)
		{
			// This only runs on the toolbar showcase view
			AppPreferences.setMenuTutorial(context, false);
			// Chains the two tutorials so the swatch tutorial follows the toolbar one.
			showSwatchTutorial();
		}

		@Override public void onShowcaseViewTouchBlocked(MotionEvent e)
		{

		}

		@Override
		public void onShowcaseViewHide(ShowcaseView showcaseView)
		{

		}

		@Override
		public void onShowcaseViewShow(ShowcaseView showcaseView)
		{

		}

	};

	private void showMatchTutorial()
	{
		// Skips if the toolbar tutorial is already on screen or the fragment is detached.
		if ((toolbarShowcase == null || !toolbarShowcase.isShowing()) && activity != null && isAdded()) {
			// Point at the left end of the toolbar
			Target target = () -> {
				View toolbar = activity.findViewById(R.id.toolbar);
				int[] location = new int[2];
				toolbar.getLocationInWindow(location);
				// The target is computed lazily. x is half the toolbar height from the left edge,
				// and y is the toolbar's vertical center in the window. For example, a 56 px
				// toolbar at y=80 gives (28, 108).
				int x = toolbar.getHeight() / 2;
				int y = location[1] + toolbar.getHeight() / 2;
				return new Point(x, y);
			};
			// Build failures are logged and swallowed, so the screen keeps working without the
			// tutorial.
			try {
				ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
				builder.setTarget(target);
				builder.setContentTitle(getString(R.string.tutorial_home_title));
				builder.setContentText(getString(R.string.tutorial_home_message));
				builder.setStyle(R.style.CustomShowcaseTheme);
				toolbarShowcase = builder.build();
				// Only this tutorial gets the listener, which is how hiding it leads to the swatch
				// tutorial.
				toolbarShowcase.setOnShowcaseEventListener(showcaseListener);
			} catch (Exception e) {
				Log.e("ScanFragment", "Error initializing ShowcaseViewForDrawer()");
			}
		}
	}

	private void showSwatchTutorial()
	{
		if ((swatchShowcase == null || !swatchShowcase.isShowing()) && activity != null && isAdded()) {
			// Point at the first visible match
			Target target = () -> {
				int firstVisiblePosition = matchList.getFirstVisiblePosition();
				View firstItem = matchList.getChildAt(firstVisiblePosition);
				int[] location = new int[2];
				firstItem.getLocationInWindow(location);
				// x is half the row width, and y is the row's vertical center in the window.
				int x = firstItem.getWidth() / 2;
				int y = location[1] + firstItem.getHeight() / 2;
				return new Point(x, y);
			};
			try {
				ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
				builder.setTarget(target);
				builder.setContentTitle(getString(R.string.tutorial_swatch_title));
				builder.setContentText(getString(R.string.tutorial_swatch_message));
				builder.setStyle(R.style.CustomShowcaseTheme);
				swatchShowcase = builder.build();
			} catch (Exception e) {
				Log.e("ScanFragment", "Error initializing ShowcaseViewForSwatch()");
			}
			// Cleared after any attempt, even if building the view threw, so this tutorial is
			// tried once.
			AppPreferences.setSwatchTutorial(context, false);
		}
	}

	//endregion

	private void showUpdateDialog()
	{
		// The version check is reset before the dialog is shown. The positive button asks the host
		// to download, and the negative button only closes the dialog.
		InteriorDatabaseHelper.getInstance(context).resetVersionCheck();
		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogStyle);
		builder.setMessage(context.getString(R.string.message_database_update))
				.setPositiveButton(context.getString(R.string.action_download_now),
						(dialog, id) -> listener.startDatabaseDownload())
				.setNegativeButton(context.getString(R.string.action_download_later),
						(dialog, id) -> {
							// Dismiss dialog
						});
		builder.show();
	}

	private void showUpdateSnackbar() {
		// The snackbar needs the activity's content view, so it is skipped when the fragment is
		// detached.
		if (!isAdded()) return;
		if (activity == null) return;
		// Create the Snackbar
		Snackbar snackbar = Snackbar.make(
				activity.findViewById(android.R.id.content),
				context.getString(R.string.message_database_update_short),
				Snackbar.LENGTH_LONG);
		snackbar.setAction(context.getString(R.string.action_more), view -> showUpdateDialog());
		snackbar.show();
	}

	/**
	 * Shows an alert dialog informing the user that the sensor has disconnected due to an error during
	 * the swatch scan.
	 */
	private void showDisconnectError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
		builder.setMessage(context.getString(R.string.error_disconnect_during_scan))
				.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	//region Data Methods

	public void setMatches(ArrayList<PaintColor> matches)
	{
		// The caller's list is not changed. removeDuplicateMatches replaces the field with a new
		// list.
		this.matches = matches;
		removeDuplicateMatches();
	}

	private void removeDuplicateMatches()
	{
		// Uses PaintColor equality and keeps the first occurrence in order, so [A, B, A] becomes
		// [A, B].
		LinkedHashSet<PaintColor> hashSet = new LinkedHashSet<>(matches);
		matches = new ArrayList<>(hashSet);
	}

	/**
	 * Initializes the match list view and any views involved.
	 */
	private void showMatches()
	{
		// With no library loaded, the user is prompted to pick one and no list is shown.
		if (matches.isEmpty()) {
			infoHeader.setText(context.getString(R.string.title_get_started));
			infoHint.setText(context.getString(R.string.library_hint,
					context.getString(R.string.action_select_library)));
			infoContainer.setVisibility(View.VISIBLE);
			return;
		}

		// Removes the header built by the previous call, so repeated scans do not stack headers.
		if (matchList.getHeaderViewsCount() > 0)
			matchList.removeHeaderView(matchListHeader);

		// Set scan color to all matches
		PaintColor match;
		// Every match gets the current scan's Lab value before sorting; set(i) writes back the
		// same object.
		for (int i = 0; i < matches.size(); ++i) {
			match = matches.get(i);
			match.setScanLab(scannedColor);
			matches.set(i, match);
		}

		// The order comes from PaintColor.compareTo; the code below treats index 0 as the top
		// match.
		Collections.sort(matches);

		// Caps the list at 25 rows, so 40 matches show 25 and 7 show all 7. The adapter gets its
		// own copy, while matches keeps the full sorted list.
		int maxMatches = matches.size() < 25 ? matches.size() : 25;
		ArrayList<PaintColor> limitedMatches = new ArrayList<>(matches.subList(0, maxMatches));

		if (!limitedMatches.isEmpty()) {
			matchAdapter = new LibraryBrowserAdapter(context, R.layout.library_browser_cell,
					limitedMatches, true);

			if (matchList != null) {
				matchList.setAdapter(matchAdapter);
				matchListContainer.setVisibility(View.VISIBLE);
				infoContainer.setVisibility(View.GONE);

				// The top match picks the header: delta E 1.4 adds none, 3.2 adds the good-matches
				// header, and 6.0 adds the poor-matches header. The title bar starts at great
				// matches in each case, and the scroll listener updates it.
				double topMatchDeltaE = matches.get(0).deltaE;
				// Add section headers
				if (topMatchDeltaE < 2.0) {
					// No need for any headers
					matchTitle.setText(context.getString(R.string.title_great_matches));
				} else {
					matchTitle.setText(context.getString(R.string.title_great_matches));
					if (topMatchDeltaE < 5.0) {
						addMatchHeader(context.getString(R.string.title_good_matches));
					} else {
						addMatchHeader(context.getString(R.string.title_poor_matches));
					}
				}
			}

			// Shown only after a list exists, since the follow-up swatch tutorial points at a list
			// row.
			if (AppPreferences.shouldShowMenuTutorial(context)) {
				showMatchTutorial();
			}
		} else {
			// No matches
			infoHeader.setText(context.getString(R.string.title_attention));
			infoHint.setText(String.format(Locale.CANADA, "%s %s",
					context.getString(R.string.deltaE_hint),
					context.getString(R.string.library_hint, context.getString(R.string.action_select_library))
			));
			videoView.setVisibility(View.INVISIBLE);
			matchListContainer.setVisibility(View.GONE);
			infoContainer.setVisibility(View.VISIBLE);
		}
	}

	private void loadSensorState()
	{
		// Copies device details into public fields once connected. It pushes connection status and
		// a clamped battery level to the connect dialog only while that dialog is still attached.
		progress = sensor.getBatteryPercent();
		String.format(Locale.US, "%d%%", progress > 100 ? 100 : progress);

		sensorName = sensor.getDeviceName();
		sensorFirmware = sensor.getFirmwareVersion();
		sensor.getHardwareRevision();
		sensorModel = sensor.getModelName();
		sensor.getSoftwareRevision();
		sensorSerial = sensor.getSerialNumber();

		if (connectDialog != null && connectDialog.isAdded()) {
			connectDialog.updateDataStatus(true);
			connectDialog.showBatteryLevel(progress > 100 ? 100 : progress);
		}
	}

	private void connectToDevice(BluetoothDevice device)
	{
		// The new NixDevice reports back through sensorCallback.
		sensor = new NixDevice(context, device, sensorCallback);
	}

	//endregion

	//region Animations

	private void playConnectAnimation()
	{
		// Each animation helper loads one raw clip with two drawables, starts it and shows the
		// view; onPause hides it again.
		videoView.setVideo(R.raw.an01_connect, R.drawable.an01_connect_fallback, R.drawable.an01_connect_first_frame);
		videoView.play();
		videoView.setVisibility(View.VISIBLE);
	}

	private void playScanAnimation()
	{
		videoView.setVideo(R.raw.an02_scan, R.drawable.an02_scan_fallback, R.drawable.an02_scan_first_frame);
		videoView.play();
		videoView.setVisibility(View.VISIBLE);
	}

	private void playScanErrorAnimation()
	{
		videoView.setVideo(R.raw.an03_scan_error, R.drawable.an03_scan_error_fallback, R.drawable.an03_scan_error_first_frame);
		videoView.play();
		videoView.setVisibility(View.VISIBLE);
	}

	//endregion

	//region Layout Methods

	public static ScanFragment newInstance(int itemId)
	{
		Bundle args = new Bundle();
		// Stored under "argsInstance"; nothing in this class reads it back.
		args.putInt("argsInstance", itemId);
		ScanFragment fragment = new ScanFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows the region selector if no region has been set, otherwise notifies the listener right
	 * away.
	 */
	private void showLibrarySelector()
	{
		// Check for user interior region
		if (AppPreferences.getUserRegion(context) == 0) {
			int limit = 0;
			OptionsBottomSheet bottomSheet = OptionsBottomSheet.newInstance(context.getString(R.string.title_set_region), limit);
			// Any option choice triggers onRegionSet; the selected index is not used.
			bottomSheet.setOptionSelectedListener(i -> listener.onRegionSet());
			bottomSheet.show(getChildFragmentManager(), bottomSheet.getTag());
		} else {
			listener.onRegionSet();
		}
	}

	/**
	 * Adds a header with the given title and the match quality hint to the match list.
	 */
	private void addMatchHeader(String infoText)
	{
		// Inflated fresh each time and kept in matchListHeader, so showMatches can remove it next
		// time.
		matchListHeader = LayoutInflater.from(context).inflate(R.layout.match_list_header, null);
		TextView matchMessage = matchListHeader.findViewById(R.id.info_hint);
		// This local shadows the field: it is the header's divider title, not the screen's match
		// title.
		TextView matchTitle = matchListHeader.findViewById(R.id.divider_title);
		matchMessage.setText(context.getString(R.string.good_match_warning,
				context.getString(R.string.title_great_matches),
				context.getString(R.string.title_good_matches),
				context.getString(R.string.title_poor_matches)
		));
		matchTitle.setText(infoText);
		// Added as non-selectable, but it still takes list position 0, which is why the click
		// handlers subtract getHeaderViewsCount.
		matchList.addHeaderView(matchListHeader, null, false);
	}

	private void initViews()
	{
		// Initialize context specific text
		if (getResources().getBoolean(R.bool.isTab)) {
			deviceType = context.getString(R.string.device_tablet);
		} else {
			deviceType = context.getString(R.string.device_phone);
		}

		// Assign control references
		infoContainer = rootView.findViewById(R.id.info_container);
		infoHeader = rootView.findViewById(R.id.info_header);
		infoHint = rootView.findViewById(R.id.info_hint);
		videoView = rootView.findViewById(R.id.video_container);
		bottomButton = rootView.findViewById(R.id.bottom_button);
		scannedSwatch = rootView.findViewById(R.id.scanned_swatch);
		swatchImage = rootView.findViewById(R.id.swatch_image);
		swatchStatus = rootView.findViewById(R.id.swatch_status);
		swatch = rootView.findViewById(R.id.swatch);
		colorBrandLabel = rootView.findViewById(R.id.color_brand_label);

		matchTitle = rootView.findViewById(R.id.match_title);
		matchListContainer = rootView.findViewById(R.id.scan_match_list_container);
		matchList = rootView.findViewById(R.id.scan_match_list);
		matchList.setDividerHeight(0);
		matchList.setDivider(null);

		videoView.attach(activity);

		// Initialize progress dialog
		progressDialog = new ProgressDialog(context, R.style.AlertDialogStyle);
		// Non-cancelable so the dialog cannot be dismissed while a scan is in flight.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.scanning));

		bottomButton.setText(context.getString(R.string.action_connect));

		connectionState = ConnectionState.disconnected;
		colorBrandLabel.setText(context.getString(R.string.scanned_surface));
		colorBrandLabel.setVisibility(View.VISIBLE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		matches = new ArrayList<>();
		InteriorDatabaseHelper helper = InteriorDatabaseHelper.getInstance(context);
		// Initialize match list data
		helper.setLoadListener(new InteriorDatabaseHelper.LibraryListener() {
			@Override
			public void onRecordsLoaded(ArrayList<PaintColor> matches) {
				helper.setLoadListener(null);
				setMatches(matches);
				listener.onMatchesLoaded(matches);
			}

			@Override
			public void onDataChanged() {
			}
		});
		InteriorDatabaseHelper.loadSavedSelectionsAsync(helper);

		//region Assign Listeners

		bottomButton.setOnClickListener((view) -> {
			// Connect path: the dialog is always shown. With a saved address a NixDevice is built
			// at once; otherwise the dialog's onDeviceFound supplies the device.
			if (connectionState == ConnectionState.disconnected) {
				String deviceAddress = AppPreferences.getDeviceAddress(context);

				connectDialog = new ConnectDeviceDialogFragment();
				connectDialog.setListener(connectCallback);
				connectDialog.setReconnectAddress(deviceAddress);
				connectDialog.show(activity.getSupportFragmentManager(), "connect_dialog");

				if (!deviceAddress.isEmpty()) {
					sensor = new NixDevice(context, deviceAddress, sensorCallback);
				}

			} else if (connectionState == ConnectionState.connected) {
				if (AppPreferences.isHapticEnabled(context)) {
					vibrator.vibrate(100);
				}

				swatchImage.setVisibility(View.VISIBLE);
				swatchStatus.setVisibility(View.INVISIBLE);

				// Hides everything but the progress dialog while scanning.
				progressDialog.show();
				matchListContainer.setVisibility(View.INVISIBLE);
				bottomButton.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.INVISIBLE);
				infoContainer.setVisibility(View.INVISIBLE);
				scannedColor = null;
				connectionState = ConnectionState.scanning;

				// Starts the scan and then the 10 s timer. onScanComplete, the ambient-light
				// error, onDisconnected or the timer's onFinish ends the scanning state.
				sensor.scanSingleSlot(1, true);
				scanTimer.start();
			}
		});

		matchList.setOnItemClickListener((adapterView, view, i, l) -> {
			// Select the Paint on item click
			try {
				// The position includes header rows, so with one header a tap at position 1
				// selects matches.get(0).
				PaintColor color = matches.get(i - matchList.getHeaderViewsCount());
				color.colorSource = "scan_match";
				listener.onMatchSelected(color);
				PaintAnalytics.logScanMatchSelected(context, analytics, color);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		});

		matchList.setOnItemLongClickListener((adapterView, view, i, l) -> {
			// Handled only in debug mode; returning false otherwise leaves the long press
			// unconsumed.
			if (AppPreferences.isDebugModeProtected(context)) {
				// Show the delta E result
				try {
					PaintColor color = matches.get(i - matchList.getHeaderViewsCount());
					// Shows delta E with one decimal, for example "Delta E: 3.2".
					String deltaEMessage = String.format(Locale.CANADA, "Delta E: %.1f", color.deltaE);
					Snackbar.make(rootView, deltaEMessage, Snackbar.LENGTH_LONG).show();
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		});

		/*
		 * Updates the list header title when scrolling through list items
		 */
		matchList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Remembers the top row so the title is recomputed only when the top row changes.
			private int lastFirstVisible;

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (matches.size() == 0) {
					return;
				}

				int headerOffset = matchList.getHeaderViewsCount();

				if (firstVisibleItem != lastFirstVisible) {
					// Update header string
					int index = firstVisibleItem - headerOffset;
					if (index < 0) {
						index = 0;
					}

					double deltaE = matches.get(index).deltaE;

					// While the header row is at the top, the title stays at great matches.
					if (headerOffset > 0 && firstVisibleItem == 0) {
						matchTitle.setText(context.getString(R.string.title_great_matches));
					} else {
						// Same thresholds as showMatches: 1.5 is great, 3.1 is good, 5.0 or more
						// is poor.
						if (deltaE < 2.0) {
							matchTitle.setText(context.getString(R.string.title_great_matches));
						} else if (deltaE < 5.0) {
							matchTitle.setText(context.getString(R.string.title_good_matches));
						} else {
							matchTitle.setText(context.getString(R.string.title_poor_matches));
						}
					}
				}
				lastFirstVisible = firstVisibleItem;
			}

		});

		//endregion
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Logs the screen view with the host class's simple name.
		analytics.setCurrentScreen(activity, "Scan Color", screenName);
		int hasNixState = AppPreferences.getUserHasNix(context);
		String userHasNixState   = "";
		// 1 maps to "false" and 2 to "true"; any other stored value leaves the property empty.
		switch (hasNixState) {
			case 1: {
				userHasNixState = "false";
				break;
			}
			case 2: {
				userHasNixState = "true";
				break;
			}
		}
		analytics.setUserProperty("usage_case", AppPreferences.getSurveyUsage(context));
		analytics.setUserProperty("age_group", AppPreferences.getSurveyAge(context));
		analytics.setUserProperty("gender", AppPreferences.getSurveyGender(context));
		analytics.setUserProperty("user_has_nix_state", userHasNixState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Assumes the host is an AppCompatActivity.
		ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(context.getString(R.string.title_scan_color));
		}

		InteriorDatabaseHelper helper = InteriorDatabaseHelper.getInstance(context);
		// A null status means no check has run yet, so one runs asynchronously and shows the
		// snackbar if an update is ready. If true is already known, the snackbar is shown
		// directly; false shows nothing.
		if (helper.getUpdateStatus() == null) {
			helper.checkForUpdates(isUpdateReady -> {
				if (isUpdateReady) showUpdateSnackbar();
			});
		} else if (helper.getUpdateStatus()) {
			showUpdateSnackbar();
		}

		// Disconnected shows the connect prompt. Any other state shows the scan prompt when there
		// is no result, or the library hint when there is one.
		switch (connectionState) {
			case disconnected:
				infoHeader.setText(context.getString(R.string.title_get_started));
				infoHint.setText(context.getString(R.string.connect_hint, deviceType, context.getString(R.string.action_connect)));
				playConnectAnimation();

				break;
			default: {
				infoHeader.setText(context.getString(R.string.title_get_started));
				if (scannedColor == null) {
					infoHint.setText(context.getString(R.string.scan_hint, context.getString(R.string.action_scan)));
					playScanAnimation();
				} else {
					infoHint.setText(context.getString(R.string.library_hint, context.getString(R.string.action_select_library)));
				}
				break;
			}
		}

		// Redraws the list for the last scan against the current library.
		if (scannedColor != null) {
			showMatches();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Failures while releasing the video are swallowed.
		try {
			videoView.release();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Applies the temperature compensation setting to the connected sensor.
	 *
	 * @return false if no sensor is connected or it does not support the setting
	 */
	public boolean applySettingsIfConnected() {
		if (connectionState == ConnectionState.connected && sensor != null) {
			// Returns false for a connected sensor that lacks temperature compensation, the same
			// result as when nothing is connected.
			if (!sensor.supportsTemperatureCompensation()) return false;

			boolean isEnabled = AppPreferences.isTemperatureCompensationEnabled(context);
			sensor.updateCompensation(isEnabled);
			return true;
		}
		return false;
	}

	@Override
	public void onPause()
	{
		// Hidden before pausing; onResume and the connection callbacks show it again.
		videoView.setVisibility(View.INVISIBLE);
		super.onPause();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The stored context serves every string lookup and preference access until detach.
		this.context = context;
		try {
			this.activity = getActivity();
		} catch (ClassCastException ignored) {
			throw new ClassCastException("Activity must extent FragmentActivity");
		}

		try {
			// The host must implement ScanFragmentListener, or attaching fails with a
			// ClassCastException naming the activity.
			this.listener = (ScanFragmentListener) this.activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(this.activity.toString() + " must implement ScanFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// screenName is static, so it is shared by every instance and set from the host class's
		// simple name.
		screenName = context.getClass().getSimpleName();
		analytics = FirebaseAnalytics.getInstance(activity);
		setHasOptionsMenu(true);
		// Tells the host which fragment was created, by tag.
		listener.onScreenCreated(getTag());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_scan_action_items, menu);

		final MenuItem libraryMenuItem = menu.findItem(R.id.scan_action_library_select);
		// The library menu item is always shown as an action, and it opens the region check before
		// any library choice.
		libraryMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		libraryMenuItem.setOnMenuItemClickListener(menuItem -> {
			showLibrarySelector();
			return true;
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState)
	{
		// The view is inflated once and reused, so initViews does not run again and state and
		// listeners survive view recreation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_scan, container, false);
			initViews();
		}
		return rootView;
	}

	//endregion

	/**
	 * Implemented by the activity hosting ScanFragment.
	 */
	public interface ScanFragmentListener
	{
		/**
		 * Called when the sensor connection or battery state changes.
		 */
		void refreshScreen();

		/**
		 * Called once a region is set.
		 */
		void onRegionSet();

		/**
		 * Called when an item of the match list is clicked.
		 *
		 * @param color PaintColor selected from the match list
		 */
		void onMatchSelected(PaintColor color);

		/**
		 * Called when the fragment is created.
		 */
		void onScreenCreated(String fragment);

		/**
		 * Receives the list as the database helper delivered it, before this fragment removes
		 * duplicates.
		 */
		void onMatchesLoaded(ArrayList<PaintColor> matches);

		/**
		 * Called from the update dialog action to start the database download
		 */
		void startDatabaseDownload();
	}

}
