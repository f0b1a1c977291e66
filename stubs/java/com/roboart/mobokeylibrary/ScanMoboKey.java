// Stand-in for the MoboKey car-key library (com.roboart.mobokeylibrary), which is not served: a scan finds the one
// simulated key when its time is up (status 1 and the key's ScanResult), no Bluetooth.
package com.roboart.mobokeylibrary;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.List;

public class ScanMoboKey
{
    public interface ScanListener
    {
        void onScanFinished(int statusScanning,List<ScanResult> listFound);
    }

    private final Context context;
    private final ScanListener listener;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final Runnable finishScan=this::finishScan;

    public ScanMoboKey(Context context,ScanListener listener)
    {
        this.context=context;
        this.listener=listener;
    }

    public void startScan(int scanMillis)
    {
        handler.postDelayed(finishScan,scanMillis);
    }

    public void stopScan()
    {
        handler.removeCallbacks(finishScan);
    }

    private void finishScan()
    {
        ScanResult key=new ScanResult(context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("4D:4B:00:00:10:10"),
                null,-60,SystemClock.elapsedRealtimeNanos());
        listener.onScanFinished(1,Collections.singletonList(key));
    }
}
