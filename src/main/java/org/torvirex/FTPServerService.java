/*
 * Starts an Apache FtpServer on port 2121 when the service is started and stops it when the
 * service is destroyed. The running server is kept in a static field, so isRunning and the Wi-Fi
 * helpers work without a service instance. Each start or stop is announced as STATE_CHANGED
 * through UiUpdater. A failed start sends R.id.handle_not_support instead and then stops the
 * service. The Wi-Fi helpers reach the system WifiManager through Globals, so Globals.setContext
 * must have been called before they are used.
 */
package org.torvirex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;

import com.kk.xx.wifi.ftp.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Runs an FTP server over the device's external storage while the service is started; clients
 * log in as anonymous and may read and write.
 */
public class FTPServerService extends Service {
    /** Tells the clients that the server has started or stopped. */
    static final int STATE_CHANGED = 0;
    private static final int PORT = 2121;
    /**
     * Static so that screens can call isRunning without binding; null means the server is stopped.
     */
    private static FtpServer server;
    protected Logger log = new Logger(getClass().getName());

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients follow the server through UiUpdater messages instead.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while the server runs leaves it as it is, rather than opening a second
        // listener on the same port.
        if (isRunning()) {
            return START_STICKY;
        }
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(Environment.getExternalStorageDirectory().getPath());
        // WritePermission lets the anonymous user upload as well as read, with external storage as
        // the home directory.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(PORT);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        try {
            factory.getUserManager().save(user);
            FtpServer ftpServer = factory.createServer();
            ftpServer.start();
            // Set only after start succeeds, so a failed start leaves isRunning false.
            server = ftpServer;
            UiUpdater.updateClients(STATE_CHANGED);
        } catch (Exception e) {
            log.warn("The server could not start: " + e);
            // Any start failure lands here, for example when another socket already holds the
            // port.
            UiUpdater.updateClients(R.id.handle_not_support);
            // stopSelf leads to onDestroy, which finds server null and so sends no second message.
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
            UiUpdater.updateClients(STATE_CHANGED);
        }
    }

    public static boolean isRunning() {
        return server != null;
    }

    private static WifiManager wifiManager() {
        return (WifiManager) Globals.getContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled() {
        return wifiManager().isWifiEnabled();
    }

    public static InetAddress getWifiIp() {
        WifiInfo info = wifiManager().getConnectionInfo();
        // Zero stands for no address, as when there is no connection info or no link.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        try { // the int is little-endian
            // Example: ip 0x0100007F gives the bytes 127, 0, 0, 1, which is 127.0.0.1.
            return InetAddress.getByAddress(new byte[]{
                    (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (UnknownHostException e) {
            // getByAddress throws only for an address of the wrong length, which four bytes never
            // are.
            return null;
        }
    }

    public static int getPort() {
        return PORT;
    }
}
