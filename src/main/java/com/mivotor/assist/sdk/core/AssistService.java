package com.mivotor.assist.sdk.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Once started with at least one messenger, sends a message to every registered messenger about
 * once a second from its own thread. This continues while started is true.
 */
public class AssistService extends Service {

    private static final String TAG = AssistService.class.getSimpleName();

    /**
     * Volatile because the heartbeat thread reads it in its loop condition without the service
     * lock.
     */
    private volatile boolean started = false;

    private Set<Messenger> messengers = 
        Collections.newSetFromMap(new ConcurrentHashMap<Messenger, Boolean>());

    /**
     * Set by forceRefreshScreenData; cleared after the next round of sends.
     */
    private boolean forceRefresh = false;

    private IBinder binder;

    private boolean heartBeatActive = false;
    
    public AssistService() {
        this.binder = new AssistServiceBinder(this);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Starting Assist background Service...");

        started = true;

        // The intent is null when the system restarts this sticky service.
        if (intent != null) {
            
            Messenger messenger = intent.getParcelableExtra("messenger");
            
            if(messenger != null) {
                synchronized (this) {
                    messengers.add(messenger);
                }
            }
        }

        // A heartbeat thread is started only when a messenger is registered and none is running.
        synchronized (this) {
            if (messengers.size() > 0 && !heartBeatActive) {
                startThread();
            }
        }
        
        // START_STICKY: after the process is killed the system recreates the service and calls
        // this with a null intent.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, " onDestroy() - Stopping Assist background Service...");
        // Clearing started lets the heartbeat loop exit after its current sleep.
        started = false;
        messengers.clear();
        
        binder = null;

    }
    
    private void startThread() {

        Log.v(TAG, "startThread()");
        
        // Set here, under the service lock its callers hold, so a second start sees it at once.
        heartBeatActive = true;
        Runnable runnable = new AssistHeartbeatTask();
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void forceRefreshScreenData() {
        Log.i(TAG, "forceRefreshScreenData() - ENTRY");
        forceRefresh = true;
    }

    public void addMessenger(Messenger messenger) {
        Log.v(TAG, "addMessenger()");
        synchronized (this) {
            messengers.add(messenger);

            if (messengers.size() == 1) {
                started = true;
                
                // A running heartbeat carries on now that started is true again,
                // so only start a new one if none is active
                
                if (!heartBeatActive) {
                    startThread();
                }
            }
        }
    }

    public void removeMessenger(Messenger messenger) {

        synchronized (this) {
            messengers.remove(messenger);

            // With no messengers left, the heartbeat loop ends after its current sleep.
            if (messengers.size() == 0) {
                started = false;
            }

        }
    }

    /**
     * Uses what = FORCE_SEND_SCREENSHOT_EVENT while a refresh is pending; otherwise an empty
     * Message with what 0.
     */
    private Message getMessage() {
        Message msg;
        if (forceRefresh) {
            msg = Message.obtain(null, Constants.FORCE_SEND_SCREENSHOT_EVENT);
            
        } else {
            msg = Message.obtain();
        }
        return msg;
    }


    private class AssistHeartbeatTask implements Runnable {

        private static final int HEARTBEAT_PERIOD = 1000;

        @Override
        public void run() {
            
            synchronized (AssistService.this) {
                heartBeatActive = true;
            }
            
            // Run while the service is still active
            while (started) {
                
                synchronized (AssistService.this) {
                    // Only send while messengers are present
                    if (messengers.size() > 0) {
    
                        // A new Message is obtained for each messenger. A messenger whose process
                        // has died (RemoteException) is removed, and the others still get theirs.
                        for (Messenger messenger : messengers) {
                            try {
                                messenger.send(getMessage());
                            } catch (RemoteException e) {
                                Log.e(TAG,
                                      "Failed to send screen share event/message to Assist application",
                                      e);
                                removeMessenger(messenger);
                            }
                        }
    
                        forceRefresh = false;
                    }
                }
                
                try {
                    // Take a break before next heartbeat to the Assist SDK

                    Thread.sleep(HEARTBEAT_PERIOD);
                }
                 catch (InterruptedException e) {
                     
                    Log.w(TAG,
                          "Unexpected interruption during wait before sending next event to Assist application to send next screen share to the agent.",
                          e);
                  
                    // Reset interrupted flag
                    Thread.currentThread().interrupt();
                 }
            }
            
            synchronized (AssistService.this) {
                heartBeatActive = false;
                // A messenger added after the loop's last check found this heartbeat still active.
                if (started) {
                    startThread();
                }
            }
        }
    }
}
