/*
 * End-to-end Robolectric tests of the main screen and the FTP service behind it, built on
 * AppHost's helpers. Each test starts from a fresh device with Wi-Fi at the loopback address and a
 * launched activity. It then taps views by id name and checks the screen, toasts, dialogs, started
 * intents and the real server. The server tests reach the server through Java's ftp URL handler
 * and plain sockets, so port 2121 must be free on the host.
 */
package org.torvirex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.torvirex.AppHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.kk.xx.wifi.ftp.AppConfig;
import com.kk.xx.wifi.ftp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ServerControlActivityTest {
    private ActivityController<? extends Activity> launched;
    private Activity activity;
    private TextView button;

    @Before
    public void setUp() throws Exception {
        // Loopback lets the test reach the real server on the same machine.
        device(InetAddress.getLoopbackAddress());
        launched = launch();
        activity = launched.get();
        // This text view holds the button's text, colour and icon; the tests tap the separate
        // start_stop_button view.
        button = activity.findViewById(R.id.start_stop_button_text);
    }

    /** The button's text, colour and icon, and which lines show, for a server that is on or off. */
    private void assertScreen(boolean on) {
        assertEquals(activity.getString(on ? R.string.stop_server : R.string.start_server), button.getText());
        assertEquals(activity.getColor(on ? R.color.remote_disconnect_text : R.color.remote_connect_text),
                button.getCurrentTextColor());
        // The left compound drawable holds the icon, and Robolectric records which resource it was
        // created from.
        assertEquals(on ? R.drawable.disconnect : R.drawable.connect,
                shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(on ? View.GONE : View.VISIBLE, activity.findViewById(R.id.instruction_pre).getVisibility());
        assertEquals(on ? View.VISIBLE : View.GONE, activity.findViewById(R.id.instruction).getVisibility());
        // When the server is off, the address is hidden with INVISIBLE, which keeps its space,
        // while the instructions switch with GONE.
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.ip_address).getVisibility());
    }

    private Intent opened() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String read(URL url) throws Exception {
        // The \A delimiter matches only at the start of input, so next returns the whole stream.
        return new Scanner(url.openStream()).useDelimiter("\\A").next();
    }

    @Test
    public void opensTheMainScreen() {
        assertEquals(wifi().getConnectionInfo().getSSID(), text(activity, R.id.wifi_state));
        ImageView image = activity.findViewById(R.id.wifi_state_image);
        assertEquals(R.drawable.wifi_state4, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertScreen(false);
        // The stats stub logs the event followed by its label, so this first StatsAgent line shows
        // that an onCreate event was recorded.
        assertTrue(ShadowLog.getLogsForTag("StatsAgent").get(0).msg.startsWith("onCreate"));
        assertSame(RuntimeEnvironment.getApplication(), Globals.getContext());
        assertTrue(AppConfig.isAdEnabled());
    }

    @Test
    public void startsTheServerThatAClientUses() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // A file is placed in the FTP home, external storage, before the server starts.
        Files.write(new File(storage, "song.mp3").toPath(), "la la".getBytes());
        tap(activity, "start_stop_button");
        assertScreen(true);
        String address = text(activity, R.id.ip_address);
        // The address line shows the full ftp URL, using the loopback address set up by device.
        assertEquals("ftp://127.0.0.1:" + FTPServerService.getPort(), address);
        // A listing of the root must name the file.
        assertTrue(read(new URL(address + "/")).contains("song.mp3"));
        assertEquals("la la", read(new URL(address + "/song.mp3")));
        // An ftp URL connection with output enabled uploads the file, which works only because the
        // user has WritePermission.
        URLConnection upload = new URL(address + "/note.txt").openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write("hello".getBytes());
        }
        // Reading the file back through a file URL shows that the upload landed in external
        // storage.
        assertEquals("hello", read(new File(storage, "note.txt").toURI().toURL()));
    }

    @Test(expected = ConnectException.class)
    public void stopsTheServer() throws Exception {
        tap(activity, "start_stop_button");
        tap(activity, "start_stop_button");
        assertScreen(false);
        // The connection must be refused once the server has stopped; the expected
        // ConnectException is what makes this test pass.
        new Socket(InetAddress.getLoopbackAddress(), FTPServerService.getPort()).close();
    }

    @Test
    public void withoutWifiStopsTheServerAndDisablesTheButton() throws Exception {
        tap(activity, "start_stop_button");
        // Connection info with no address makes getWifiIp return null, as when the link is lost
        // while Wi-Fi stays on.
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The screen reacts only to the broadcast; runServices then carries out the stop that it
        // requests.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        runServices();
        assertFalse(FTPServerService.isRunning());
        assertEquals("", ((TextView) activity.findViewById(R.id.ip_address)).getText().toString());

        // The server is started again, and then Wi-Fi itself is switched off.
        tap(activity, "start_stop_button");
        wifi().setWifiEnabled(false);
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        runServices();
        assertFalse(FTPServerService.isRunning());
        assertEquals(activity.getString(R.string.no_wifi), button.getText());
        assertEquals(Color.GRAY, button.getCurrentTextColor());
        // With Wi-Fi off, the button cannot be tapped at all.
        assertFalse(activity.findViewById(R.id.start_stop_button).isEnabled());
    }

    @Test
    public void warnsWhenStorageIsNotMountedAndStartsAllTheSame() throws Exception {
        // Unmounted storage only triggers a warning; the server still starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(activity, "start_stop_button");
        assertEquals(activity.getString(R.string.storage_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertTrue(FTPServerService.isRunning());
    }

    @Test
    public void toastsWhenThePortIsTaken() throws Exception {
        // Holding the port makes the server's start throw, which takes the handle_not_support path
        // that the screen shows as a toast. The socket closes before the checks run.
        try (ServerSocket taken = new ServerSocket(FTPServerService.getPort())) {
            tap(activity, "start_stop_button");
        }
        assertFalse(FTPServerService.isRunning());
        assertEquals(activity.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiImageOpensWifiSettings() throws Exception {
        tap(activity, "wifi_state_image");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened().getAction());
    }

    @Test
    public void encodingDialogKeepsItsChoiceAndClosesOnlyByYes() throws Exception {
        tap(activity, "setting");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers three encoding choices.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        // Back must not dismiss the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // button1 is Android's id for a dialog's positive button.
        tap(activity, "button1");
        assertFalse(dialog.isShowing());
        tap(activity, "setting");
        // The same dialog object is shown again, so its checked item survives.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
    }

    @Test
    public void feedbackRatesOrShares() throws Exception {
        tap(activity, "feedback");
        // The positive button rates the app through a market URL; the negative button sends a
        // share intent instead.
        tap(activity, "button1");
        assertEquals("market://details?id=com.kk.xx.wifi.ftp", opened().getDataString());
        tap(activity, "feedback");
        tap(activity, "button2");
        assertEquals(Intent.ACTION_SEND, opened().getAction());
    }

    @Test
    public void shareSendsThePackageFile() throws Exception {
        tap(activity, "share");
        Intent share = opened();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream extra is a file URI of the installed package's path.
        assertEquals("file://" + activity.getApplicationInfo().sourceDir, share.getExtras().get(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void moreOpensThePlayerPage() throws Exception {
        tap(activity, "more");
        assertEquals("market://details?id=com.kk.xx.player", opened().getDataString());
    }

    @Test
    public void exitFinishes() throws Exception {
        tap(activity, "exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptShowsWhenDue() throws Exception {
        // Backdating the first start by exactly RATING_DELAY makes the prompt due on the next
        // launch; commit writes the value at once.
        activity.getSharedPreferences("app_config", 0).edit()
                .putLong("first_start", System.currentTimeMillis() - AppConfig.RATING_DELAY).commit();
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void eachResumePutsOneFreshAd() {
        ViewGroup ads = activity.findViewById(R.id.laout_ad);
        View first = ads.getChildAt(0);
        assertTrue(first instanceof AdView);
        // Pausing and resuming must replace the ad view rather than add a second one.
        launched.pause().resume();
        assertEquals(1, ads.getChildCount());
        assertNotSame(first, ads.getChildAt(0));
    }
}
