/*
 * Drives the service from the client side. startService starts it by intent, so it keeps running
 * apart from the binding, and also binds so onServiceConnected can pull the service object from
 * the local binder and fire the caller's listener. addMessenger, removeMessenger and
 * forceRefreshScreenData forward to that object under lock and are dropped while none is held.
 * stopService unbinds, stops and forgets the service.
 */
package com.mivotor.assist.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public class AssistServiceProxy implements AssistServiceController {

    private static final String TAG = AssistServiceProxy.class.getSimpleName();
    
    /**
     * Supplies the application context and the service class to launch.
     */
    private AssistCore core;
    
    /** The context in which to start the service. */
    private Context context;

    /**
     * Intent used to communicate with Assist service.
     */
    private Intent serviceIntent;
    
    /**
     * Mechanism for binding to Assist Service
     */
    private ServiceConnection connection;

    /**
     * User-supplied function op call when service started. 
     */
    private OnServiceStartedListener listener;

    /**
     * For synchronisation to manage service binding/unbinding.
     */
    private final Object lock = new Object();
    
    private AssistService assistService;
           
    public AssistServiceProxy(AssistCore core) {
        connection = new ServiceConnection() {
        
            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized(lock) {
                    assistService = null;
                }                
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds because the service runs in this process and AssistService.onBind
                // returns an AssistServiceBinder; getService can still yield null if the service
                // has been collected.
                AssistServiceBinder assistServiceBinder = (AssistServiceBinder) binder;
                assistService = assistServiceBinder.getService();
                if (listener != null) {
                    listener.onServiceStarted();
                }
                
                Log.i(TAG, "Service Connected");
            }
        };

        this.core = core;
        this.context = core.getApplicationContext();
    }
        
    @Override
    public void startService(final Messenger messenger, final AssistServiceController.OnServiceStartedListener listener) {
        
        this.listener = listener;
        
        serviceIntent = new Intent(context, core.getAssistServiceClass());
        // AssistService.onStartCommand reads this "messenger" extra, registers it and starts the
        // heartbeat.
        serviceIntent.putExtra("messenger", messenger);
        context.startService(serviceIntent);
        
        // BIND_WAIVE_PRIORITY keeps this binding from raising the service's scheduling or memory
        // priority.
        context.bindService(serviceIntent, connection, Context.BIND_WAIVE_PRIORITY);
    }
    
    /**
     * No messenger extra here; messengers can be registered later through addMessenger once the
     * service is connected.
     */
    @Override
    public void startService(AssistServiceController.OnServiceStartedListener listener) {
        
        this.listener = listener;
        
        serviceIntent = new Intent(context, core.getAssistServiceClass());
        context.startService(serviceIntent);
        
        context.bindService(serviceIntent, connection, Context.BIND_WAIVE_PRIORITY);
    }
    
    @Override
    public void stopService() {
        // serviceIntent is null before any start and after a stop, so a repeated stop does nothing
        // instead of unbinding twice.
        if (serviceIntent != null) {
            Log.v(TAG, "Unbinding and stopping service");

            context.unbindService(connection);
            context.stopService(serviceIntent);
            serviceIntent = null;
            // Unbinding calls no onServiceDisconnected, so later calls are dropped from here on.
            synchronized(lock) {
                assistService = null;
            }
        }
    }

    @Override
    public void addMessenger(Messenger messenger) {
        synchronized(lock) {
           if (assistService != null) {
               assistService.addMessenger(messenger);
           }
        }
    }

    @Override
    public void removeMessenger(Messenger messenger) {
        synchronized(lock) {
            if (assistService != null) {
                assistService.removeMessenger(messenger);
            }
        }        
    }

    @Override
    public void forceRefreshScreenData() {
        
        synchronized(lock) {
            if (assistService != null) {
                assistService.forceRefreshScreenData();
            }
        }
    }
}
