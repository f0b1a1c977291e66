// Stand-in for the MoboKey car-key library (com.roboart.mobokeylibrary), which is not served: one simulated key,
// no Bluetooth. Connection codes: 0 disconnected, 1 key check, 2 connected (after master key "1010").
// Command responses: lock 10, unlock 11, accOn 12, powerOn 13, start 14, powerOff 15, autoLockOn 16,
// autoLockOff 17, carTypePush 18, carTypeSelf 19; a command while not connected throws.
package com.roboart.mobokeylibrary;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MKHandler
{
    public interface ConnectionListener
    {
        void onConnection(int response,BluetoothDevice device);
    }

    public interface RssiListener
    {
        void onRssi(int rssi);
    }

    public interface ResponseListener
    {
        void onResponse(int response);
    }

    private final Handler handler=new Handler(Looper.getMainLooper());
    private ConnectionListener connectionListener;
    private RssiListener rssiListener;
    private ResponseListener responseListener;
    private BluetoothDevice device;
    private boolean connected;

    public void initListner(Context context,ConnectionListener connectionListener,RssiListener rssiListener,ResponseListener responseListener)
    {
        this.connectionListener=connectionListener;
        this.rssiListener=rssiListener;
        this.responseListener=responseListener;
    }

    public void connectMoboKey(BluetoothDevice device,boolean autoConnect)
    {
        this.device=device;
        reportConnection(1);
    }

    public void MKCheckMasterKeyForConnection(String masterKey)
    {
        connected="1010".equals(masterKey);
        reportConnection(connected?2:0);
    }

    public void RegisterRssi()
    {
        handler.postDelayed(() -> rssiListener.onRssi(-60),100);
    }

    public void MKDisconnectAndClose(boolean clearCache)
    {
        if(device==null) return;
        connected=false;
        reportConnection(0);
        device=null;
    }

    public void lock(){command(10);}
    public void unlock(){command(11);}
    public void accOn(){command(12);}
    public void powerOn(){command(13);}
    public void start(){command(14);}
    public void powerOff(){command(15);}
    public void MKAutoLockOn(){command(16);}
    public void MKAutoLockOff(){command(17);}
    public void setCarTypePush(){command(18);}
    public void setCarTypeSelf(){command(19);}

    private void reportConnection(int response)
    {
        BluetoothDevice reported=device;
        handler.postDelayed(() -> connectionListener.onConnection(response,reported),100);
    }

    private void command(int response)
    {
        if(!connected) throw new IllegalStateException("MoboKey not connected");
        handler.postDelayed(() -> responseListener.onResponse(response),100);
    }
}
