/*
 * Drives the app under Robolectric as a device would. device resets Wi-Fi and storage, launch
 * starts the launcher activity, and runServices carries out the service starts and stops the app
 * requested. The run test scripts a session from the system properties wifi.address, taps and
 * seconds, and prints the screen after each tap; the other tests call these static helpers
 * directly. The single service controller is static, so it carries over between calls, and device
 * must be called first to clear it.
 */
package org.torvirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.kk.xx.wifi.ftp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The app's host in Android's place (see the README); the tests use its helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * At most one service exists at a time; null when none has been created.
     */
    private static ServiceController<? extends Service> service;

    @Test
    public void run() throws Exception {
        // When wifi.address is unset, getByName(null) gives the loopback address.
        device(InetAddress.getByName(System.getProperty("wifi.address")));
        Activity activity = launch().get();
        show(activity);
        // taps is a comma-separated list of view id names; empty pieces are skipped, so an unset
        // property taps nothing.
        for (String name : System.getProperty("taps", "").split(",")) {
            if (!name.isEmpty()) {
                System.out.println("> tap " + name);
                tap(activity, name);
                show(activity);
            }
        }
        // Keeps the test, and any server it started, alive for that many seconds; zero when the
        // property is unset.
        Thread.sleep(1000L * Integer.getInteger("seconds", 0));
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** A new device and process: Wi-Fi up at the address, storage mounted. */
    static void device(InetAddress address) {
        // Destroys a service left over from an earlier call, so its server stops before the next
        // launch.
        if (service != null) {
            service.destroy();
            service = null;
        }
        // Clearing the context means the launched app must set it again, as in a new process.
        Globals.setContext(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeWifi");
        shadowOf(info).setInetAddress(address);
        // FTPServerService.getWifiIp reads this connection info to get its address.
        shadowOf(wifi()).setConnectionInfo(info);
        wifi().setWifiEnabled(true);
    }

    static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up from the manifest, so this follows whichever activity
        // the app declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> launched = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Services that the activity started while it was being created are run now.
        runServices();
        return launched;
    }

    /** Runs and stops the services that the app starts and stops, as Android would. */
    static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            // Idling first lets posted work run, and that work may start or stop services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = app.getNextStartedService();
            Intent stopped = app.getNextStoppedService();
            if (started != null) {
                // The existing controller is reused, so a repeated start reaches the same
                // service's onStartCommand, as on Android.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(
                            started.getComponent().getClassName()).asSubclass(Service.class), started).create();
                }
                service.startCommand(0, 1);
            }
            // The service is destroyed on stopService or on stopSelf, such as FTPServerService's
            // path after a failed start.
            if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
            } else if (started == null) {
                return;
            }
        }
    }

    /** Taps the view of that id on the dialog on top, else on the screen, else the menu item. */
    static void tap(Activity activity, String name) throws Exception {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // Falls back to Android's own ids, such as button1 for a dialog's positive button.
        id = id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so a tap reaches its view even when the screen has a
        // view with the same id.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        view = view != null ? view : activity.findViewById(id);
        if (view != null) {
            view.performClick();
        } else {
            // No view has the id, so it is treated as an options menu item.
            shadowOf(activity).clickMenuItem(id);
        }
        runServices();
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Hidden or gone views print as empty, so show reports only what the user sees.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static void show(Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Wi-Fi: " + text(activity, R.id.wifi_state) + "\naddress: "
                + text(activity, R.id.ip_address) + "\nbutton: " + text(activity, R.id.start_stop_button_text)
                + "\ntoast: " + ShadowToast.getTextOfLatestToast() + "\ndialog: "
                + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "")
                + "\nopened: " + shadowOf(activity).getNextStartedActivity()
                + (activity.isFinishing() ? "\nfinished" : ""));
    }
}
