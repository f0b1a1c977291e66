/*
 * Wraps the MoboKey Bluetooth library behind one shared instance. scan() runs a single device scan
 * at a time and reports through a ScanCallback, connect() starts a connection, and the other
 * public methods send vehicle commands through one MKHandler. Asynchronous outcomes reach the app
 * through the one OperationsStream set with setOperationsStream: connection events become negative
 * codes, command exceptions become -4, and other handler responses pass through unchanged. A
 * logout notification closes the connection, stops scanning and drops both stored callbacks.
 */
package driver.insoftdev.androidpassenger.managers.mobokey;

import android.bluetooth.le.ScanResult;

import com.roboart.mobokeylibrary.MKHandler;
import com.roboart.mobokeylibrary.ScanMoboKey;

import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.List;

public class MoboKeyManager {
    /**
     * Built during class initialization, while INSTANCE is still null, so the constructor guard
     * lets this construction through.
     */
    public static MoboKeyManager INSTANCE = new MoboKeyManager();
    private NotificationObserver notificationObserver = new NotificationObserver();
    /**
     * Non-null means a scan is running. It is cleared when results arrive, when the start fails,
     * or on logout.
     */
    private ScanCallback currentScan = null;
    private MoboKeyManager.OperationsStream currentStream = null;
    private ScanMoboKey scanMoboKey;
    private MKHandler moboKeyHandler;

    /**
     * Set only by the connection listener: false on response 0 and true on response 2. connect()
     * refuses while it is true.
     */
    private boolean isConnected;

    private MoboKeyManager() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
        init();
    }

    public static MoboKeyManager getInstance() {
        return INSTANCE;
    }

    private void init() {
        // Registered once, in the constructor, so every later logout notification runs onLogout.
        notificationObserver.registerNotification(NotificationCenter.CSNotificationAccountManagerLogout, () -> {
            onLogout();
            return null;
        });
        moboKeyHandler = new MKHandler();
        scanMoboKey = new ScanMoboKey(AppSettings.getDefaultContext(), (statusScanning, listFound) -> {
            if (currentScan != null) {
                // Status 1 delivers the list with NoErr, and any other status delivers it with the
                // error text. Clearing currentScan afterwards is what lets the next scan() start.
                currentScan.onComplete(listFound, statusScanning == 1 ? SQError.NoErr : "No devices found");
            }
            currentScan = null;
        });

        // Both listeners post to the UI thread through the default activity, so isConnected and
        // the stream are touched there. Response 0 gives -2, response 1 checks the master key and
        // gives -3, and response 2 registers RSSI and gives -1. The middle listener discards its
        // input, and the last one forwards each raw response to the stream.
        moboKeyHandler.initListner(AppSettings.getDefaultContext(), (response, withdDevice) -> AppSettings.getDefaultActivity().runOnUiThread(() -> {
            if (response == 0) {
                isConnected = false;
                if (currentStream != null) {
                    currentStream.onFeed(-2);
                }
            } else if (response == 1) {
                moboKeyHandler.MKCheckMasterKeyForConnection("1010");
                if (currentStream != null) {
                    currentStream.onFeed(-3);
                }
            } else if (response == 2) {
                isConnected = true;
                moboKeyHandler.RegisterRssi();
                if (currentStream != null) {
                    currentStream.onFeed(-1);
                }
            }
        }), (r) -> { }, (response) -> AppSettings.getDefaultActivity().runOnUiThread(() -> {if (currentStream != null) {currentStream.onFeed(response);}} ));
    }

    private void onLogout() {
        try {
            // Library exceptions are swallowed so the field cleanup below still runs. Afterwards a
            // late scan result is dropped and no events reach the old stream.
            moboKeyHandler.MKDisconnectAndClose(false);
            scanMoboKey.stopScan();
        }catch (Exception ignored) {
        }
        currentScan = null;
        currentStream = null;
    }

    public void setOperationsStream(MoboKeyManager.OperationsStream stream) {
        currentStream = stream;
    }

    public void scan(ScanCallback callback) {
        // A second caller is rejected at once rather than replacing the first, so the earlier
        // callback still gets its result.
        if (currentScan != null) {
            callback.onComplete(null, "Another scan is in progress");
            return;
        }
        currentScan = callback;

        try {
            // stopScan runs before every start. An exception from either call undoes the
            // reservation made above and also feeds -4 to the stream.
            scanMoboKey.stopScan();
            scanMoboKey.startScan(1500);
        }catch (Exception ignored) {
            currentScan = null;
            callback.onComplete(null, "The scan could not start");
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void connect(ScanResult scanResult, StringCallback callback) {
        // The callback only tells whether the request was issued: NoErr comes before
        // connectMoboKey runs, and the real outcome arrives later on the stream as -1, -2 or -3. A
        // null callback is allowed.
        if (isConnected) {
            if (callback != null) callback.onComplete("Already Connected");
        }else {
            if (callback != null) callback.onComplete(SQError.NoErr);
            moboKeyHandler.connectMoboKey(scanResult.getDevice(), true);
        }
    }

    public void disconnect() {
        // This and every command method below share one rule: a library exception is not rethrown
        // but sent to the stream as -4, and it is lost if no stream is set.
        try {
            moboKeyHandler.MKDisconnectAndClose(false);
        }catch(Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void lock() {
        try {
            moboKeyHandler.lock();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void unlock() {
        try {
            moboKeyHandler.unlock();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void accOn() {
        try {
            moboKeyHandler.accOn();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void powerOn() {
        try {
            moboKeyHandler.powerOn();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void start() {
        try {
            moboKeyHandler.start();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void powerOff() {
        try {
            moboKeyHandler.powerOff();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void autoLockOn() {
        try {
            moboKeyHandler.MKAutoLockOn();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void autoLockOff() {
        try {
            moboKeyHandler.MKAutoLockOff();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void setCarTypePush() {
        try {
            moboKeyHandler.setCarTypePush();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public void setCarTypeSelf() {
        try {
            moboKeyHandler.setCarTypeSelf();
        }catch (Exception ignored) {
            if (currentStream != null) currentStream.onFeed(-4);
        }
    }

    public interface ScanCallback {
        /**
         * listFound is null when the scan was rejected or failed to start. errorString is NoErr on
         * success.
         */
        void onComplete(List<ScanResult> listFound ,String errorString);
    }

    public interface OperationsStream {
        /**
         * Receives -1 to -4 from this class and, otherwise, the handler's raw responses.
         */
        void onFeed(int code);
    }
}
