package com.dranevan.SabbathSchoolAudio.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for handling the binding to and from the IInAppBillingService. onCreate MUST be called on Activity.onCreate.
 * onDestroy MUST be called on Activity.onDestroy.
 */
public class BillingServiceResolver implements BillingServiceHolder {

    /**
     * Non-null only between onCreate and onDestroy.
     */
    ServiceConnection billingServiceConn;

    IInAppBillingService billingService;

    final List<Callback<IInAppBillingService>> callbacks = new ArrayList<>();

    /**
     * Call onCreate when your activity's onCreate is invoked.
     */
    public void onCreate(final Context context) {
        // A repeated onCreate unbinds the previous connection first, so only one binding is live.
        if(billingServiceConn != null) {
            context.unbindService(billingServiceConn);
        }

        billingServiceConn = new ServiceConnection() {
            @Override public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, getBillingService returns null and notify queues callbacks
                // until reconnection.
                billingService = null;
            }

            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);

                // Queued callbacks run once, on connection, and are then cleared. Callbacks added
                // afterwards run directly in notify.
                synchronized (callbacks) {
                    for(Callback<IInAppBillingService> cb : callbacks) {
                        cb.accept(billingService);
                    }
                    callbacks.clear();
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package is required, because Android 5.0 and later reject implicit service
        // intents for bindService.
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, this.billingServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Call onDestroy when your activity's onDestroy is invoked.
     */
    public void onDestroy(Context context) {
        if(billingServiceConn != null) {
            context.unbindService(billingServiceConn);
            billingServiceConn = null;
        }

    }

    @Override public IInAppBillingService getBillingService() {
        return billingService;
    }

    /**
     * The purpose of this function is to exploit that the ServiceConnection hooks will run asynchronously, even if our whole application is running on the main thread.
     *
     * Instead of managing the BillingService directly, this method allows you to dispatch it into a general Callback interface to handle on a case by case basis.
     *
     * @param callback
     *  The callback that provides a IInAppBillingService when it is available.
     */
    public void notify(Callback<IInAppBillingService> callback) {
        // When already connected, the callback runs synchronously inside this call.
        if(billingService != null) {
            callback.accept(billingService);
        } else {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }
    }

}
