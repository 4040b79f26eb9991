/*
 * Runs a single screen that starts and stops FTPServerService and mirrors its state. updateUi
 * reads WiFi and server status from the service's static getters, then sets the address line, the
 * start/stop button and the instruction views. The screen refreshes on three paths: clicks on the
 * start/stop button; WiFi and connectivity broadcasts caught by wifiReceiver while resumed; and
 * messages posted to handler, which is registered with UiUpdater in onCreate, onStart and onResume
 * and unregistered in onPause, onStop and onDestroy. Menu items open a rating prompt, sharing of
 * the installed package, a store page and an encoding choice dialog, and an ad banner is loaded on
 * resume when AppConfig enables ads.
 */
package org.torvirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.kk.xx.wifi.ftp.AppConfig;
import com.kk.xx.wifi.ftp.CustomChildFocusableLayout;
import com.kk.xx.wifi.ftp.R;
import com.stats.tracker.StatsAgent;
import com.stats.tracker.StatsConfig;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;

public class ServerControlActivity extends Activity {
    /**
     * Index of the checked entry in R.array.ENCODE_ARRAY, starting at the first entry; in this
     * file only the encoding dialog's choice listener writes it, and it lasts only as long as this
     * activity instance.
     */
    int encodeChoice = 0;
    private TextView ipAddressView;
    private TextView instructionView;
    private TextView instructionPreView;

    private View startStopButton;
    /**
     * Tagged with the runtime class name, so a subclass logs under its own name.
     */
    protected Logger log = new Logger(getClass().getName());
    /**
     * Built on first use by showEncodeSettingDialog and then reused, so the radio list keeps
     * showing the user's last pick.
     */
    Dialog encodeDialog;
    /**
     * Looked up in onCreate and filled by loadAd, which runs from onResume, so it is set before
     * any ad is added.
     */
    CustomChildFocusableLayout adLayout;
    private AdView adView;

    /**
     * findViewById returns null for an id missing from the current layout, so every id passed here
     * must exist in server_control_activity or setText throws.
     */
    private void setViewText(int id, String text) {
        TextView textView = findViewById(id);
        textView.setText(text);
    }

    private void showRatingPrompt(Context context) {
        showRatingDialog(context, true);
    }

    /**
     * haveFiveBar picks the message text and decides whether a negative button exists; with true,
     * the negative button opens the share sheet instead of just closing. The dialog is made
     * non-cancelable after show, so back presses and outside taps do not close it and only a
     * button does.
     */
    private void showRatingDialog(Context context, boolean haveFiveBar) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pingjia_dialogtitle);
        if (haveFiveBar) {
            builder.setMessage(R.string.pingjia_dialog_content);
        } else {
            builder.setMessage(R.string.pingjia_dialog_content2);
        }
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    // The store link is built from this app's own package name, and ACTION_VIEW
                    // lets whichever app handles the market scheme open it; if none does,
                    // startActivity throws, the catch absorbs it and the dialog simply closes.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // The store page opens in its own task rather than on top of this activity's
                    // back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);

                } catch (Exception ex) {
                }

            }

        });
        if (haveFiveBar) {
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareApp();
                }
            });
        }
        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
    }

    /**
     * Each call creates a fresh banner and clears the container before adding it, so repeated
     * onResume calls replace the ad rather than stacking banners.
     */
    private void loadAd(Context context) {
        AdSettings.setKey(new String[]{
                "baidu",
                context.getString(R.string.china)});
        adView = new AdView(context, "2415771");
        // Every callback is empty; ad events do not change anything on this screen.
        adView.setListener(new AdViewListener() {
            public void onAdSwitch() {
            }

            public void onAdShow(JSONObject info) {

            }

            public void onAdReady(AdView adView) {

            }

            public void onAdFailed(String reason) {
            }

            public void onAdClick(JSONObject info) {

            }
        });
        adLayout.removeAllViews();
        adLayout.addView(adView);
    }

    /**
     * Only warns with a centered long toast; the caller goes on to start the server whatever the
     * storage state is.
     */
    final void checkStorageState() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            log.warn("Warning due to storage state " + state);
            Toast warning = Toast.makeText(this, getString(R.string.storage_warning), Toast.LENGTH_LONG);
            warning.setGravity(Gravity.CENTER, 0, 0);
            warning.show();
        }
    }

    /**
     * Opens the store listing of a fixed package; if no app can handle the market scheme, the
     * thrown exception is absorbed and nothing happens.
     */
    private void openMarketPage() {
        try {
            Uri uri = Uri.parse("market://details?id=com.kk.xx.player");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
        }


    }

    /**
     * The not-supported message is toasted; every other message from the service refreshes the
     * screen.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.handle_not_support) {
                Toast.makeText(ServerControlActivity.this, R.string.not_support, Toast.LENGTH_SHORT).show();
            } else {
                // updateUi touches views, so it must run on the main thread; the handler is
                // created with the no-argument constructor during field initialization and is
                // therefore bound to the looper of the thread that constructs the activity.
                updateUi();
            }

        }

    };

    /**
     * The first call builds the dialog and later calls reshow the same instance. The pick is
     * stored in encodeChoice the moment an item is tapped, not on OK, which only dismisses; for
     * example, tapping the third entry and then OK leaves encodeChoice at 2. Because the dialog is
     * non-cancelable, OK is the only way out.
     */
    private void showEncodeSettingDialog() {
        if (encodeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.encode_setting_dialog_title);
            builder.setSingleChoiceItems(R.array.ENCODE_ARRAY, encodeChoice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    encodeChoice = which;
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            this.encodeDialog = builder.create();
            encodeDialog.setCancelable(false);
        }
        encodeDialog.show();

    }


    /**
     * Readiness comes from the service, while the label text comes from WifiManager's current
     * SSID, so the SSID is shown only when the service reports WiFi enabled.
     */
    public void updateUi() {
        log.logMessage(Log.DEBUG, "Updating UI", true);
        WifiManager wifiManager = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String wifiId = null;
        if (info != null)
            wifiId = info.getSSID();
        // Readiness comes from the service's view of WiFi.
        boolean isConnected = FTPServerService.isWifiEnabled();
        // Display or hide the views as needed for the current WiFi state
        setViewText(R.id.wifi_state,
                isConnected ? wifiId : getString(R.string.no_wifi_hint));

        ((ImageView) findViewById(R.id.wifi_state_image))
                .setImageResource(isConnected ? R.drawable.wifi_state4
                        : R.drawable.wifi_state0);

        boolean serverRunning = FTPServerService.isRunning();
        if (serverRunning) {
            log.logMessage(Log.DEBUG, "updateUi: server is running", true);
            // A running server without a WiFi address is stopped here and the address is cleared.
            // The local serverRunning is not re-read, so the rest of this pass still lays out the
            // running state with an empty address line.
            InetAddress address = FTPServerService.getWifiIp();
            if (address != null) {
                // The port is only shown when it is not the default FTP port
                String portSuffix = ":" + FTPServerService.getPort();
                ipAddressView.setText("ftp://" + address.getHostAddress()
                        + (FTPServerService.getPort() == 21 ? "" : portSuffix));
            } else {
                Context appContext = getApplicationContext();

                Intent serverService = new Intent(appContext,
                        FTPServerService.class);
                appContext.stopService(serverService);
                ipAddressView.setText("");
            }
        }
        // The button can only be pressed while the service reports WiFi, so a start is never
        // requested without it.
        startStopButton.setEnabled(isConnected);
        TextView startStopButtonText = findViewById(R.id.start_stop_button_text);
        if (isConnected) {// Running in WiFi system
            startStopButtonText
                    .setText(serverRunning ? R.string.stop_server
                            : R.string.start_server);
            startStopButtonText
                    .setCompoundDrawablesWithIntrinsicBounds(
                            serverRunning ? R.drawable.disconnect
                                    : R.drawable.connect, 0, 0, 0);
            startStopButtonText.setTextColor(serverRunning ? getResources()
                    .getColor(R.color.remote_disconnect_text) : getResources()
                    .getColor(R.color.remote_connect_text));
        } else {// Running in no network system
            // Without WiFi a running server is stopped; this re-reads isRunning instead of using
            // serverRunning, so a stop made earlier in this pass is not requested twice.
            if (FTPServerService.isRunning()) {
                Context appContext = getApplicationContext();

                Intent serverService = new Intent(appContext,
                        FTPServerService.class);
                appContext.stopService(serverService);
            }
            startStopButtonText.setText(R.string.no_wifi);

            startStopButtonText.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, 0, 0);
            startStopButtonText.setTextColor(Color.GRAY);

        }
        // The address uses INVISIBLE, which keeps its layout space, while the two instruction
        // views use GONE and exactly one of them is shown at a time.
        ipAddressView.setVisibility(serverRunning ? View.VISIBLE : View.INVISIBLE);
        instructionView.setVisibility(serverRunning ? View.VISIBLE : View.GONE);
        instructionPreView.setVisibility(!serverRunning ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles by the service's state at click time, and the storage warning appears only on start.
     * startService and stopService only queue the request, so the immediate updateUi may still see
     * the old state; later refreshes come from handler messages or WiFi broadcasts.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context appContext = getApplicationContext();
            Intent serverService = new Intent(appContext,
                    FTPServerService.class);
            if (FTPServerService.isRunning()) {
                appContext.stopService(serverService);
            } else {
                checkStorageState();
                appContext.startService(serverService);
            }
            updateUi();
        }
    };

    /**
     * Registered only between onResume and onPause, so network changes refresh the screen only
     * while it is in the foreground.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            log.logMessage(Log.DEBUG, "Caught a net change", true);
            updateUi();
        }
    };

    /**
     * Sends the installed package file named by sourceDir as a stream with a wildcard type, so any
     * app that accepts ACTION_SEND of any type can take it; failures such as no matching app are
     * absorbed.
     */
    public void shareApp() {
        try {
            File file = new File(this.getApplicationInfo().sourceDir);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("*/*");

            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(share);
        } catch (Exception e) {
        }
    }

    /**
     * Called when the activity is first run or re-launched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_control_activity);
        try {
            // Force the overflow menu to show even on devices with a menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            // On a platform without this private field, getDeclaredField throws, the catch absorbs
            // it and the default menu behavior stays.
            Field flagField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (flagField != null) {
                flagField.setAccessible(true);
                flagField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
        // Once AppConfig reports the time reached, ads are switched on here; onCreate runs before
        // onResume, so the flag is already set when onResume checks isAdEnabled.
        if (AppConfig.isTimeReached(System.currentTimeMillis())) {
            AppConfig.setAdEnabled(true);
        }
        try {
            // Stats calls are wrapped so that a failure only prints a trace and does not stop the
            // screen from being created.
            StatsConfig.setDebugMode(false);
            StatsAgent.onEvent(this, "onCreate", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The application context, not the activity, is stored globally, since it outlives this
        // screen; a null one aborts creation by throwing.
        if (Globals.getContext() == null) {
            // Store application context for later use
            Context appContext = getApplicationContext();
            if (appContext == null) {
                throw new NullPointerException("Null context!?!?!?");
            }
            Globals.setContext(appContext);
        }
        // These lookups must come before the first updateUi, which dereferences all four fields.
        ipAddressView = findViewById(R.id.ip_address);
        instructionView = findViewById(R.id.instruction);
        instructionPreView = findViewById(R.id.instruction_pre);
        startStopButton = findViewById(R.id.start_stop_button);
        startStopButton.setOnClickListener(clickListener);
        adLayout = findViewById(R.id.laout_ad);
        // Set initial UI state
        updateUi();
        // Registration is repeated in onStart and onResume, matching the unregister calls in
        // onStop, onPause and onDestroy.
        UiUpdater.registerClient(handler);
        findViewById(R.id.wifi_state_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        // AppConfig decides from the current time whether to prompt; the prompt always uses the
        // variant with the share button.
        if (AppConfig.shouldShowRating(this, System.currentTimeMillis())) {
            showRatingDialog(this, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing stops it from outliving its window when the
        // activity is destroyed.
        if (encodeDialog != null && encodeDialog.isShowing()) {
            encodeDialog.dismiss();
        }
        UiUpdater.unregisterClient(handler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; ids not listed fall through to the superclass.
        if (item.getItemId() == R.id.exit) {
            finish();
        } else if (item.getItemId() == R.id.feedback) {
            this.showRatingPrompt(this);
        } else if (item.getItemId() == R.id.share) {
            shareApp();
        } else if (item.getItemId() == R.id.more) {
            this.openMarketPage();
        } else if (item.getItemId() == R.id.setting) {
            this.showEncodeSettingDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        UiUpdater.unregisterClient(handler);
        log.log(Log.DEBUG, "Unregistered for wifi updates");
        // Must pair with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, and onPause always follows an onResume.
        unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered and the screen refreshed before the receiver is attached, so
        // the screen is current even if no broadcast arrives.
        UiUpdater.registerClient(handler);
        updateUi();
        log.log(Log.DEBUG, "Registered for wifi updates");
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, wifiFilter);
        // The ad is reloaded on every resume while ads are enabled, each time replacing the
        // previous banner.
        if (AppConfig.isAdEnabled()) {
            this.loadAd(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers and refreshes each time the screen becomes visible again after onStop.
        UiUpdater.registerClient(handler);
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops handler messages while the screen is not visible.
        UiUpdater.unregisterClient(handler);
    }
}
