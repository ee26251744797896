package com.dranevan.SabbathSchoolAudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.dranevan.SabbathSchoolAudio.player.AudioService;
import com.dranevan.downloader.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/**
 * The host's part that a phone does and Robolectric does not: it creates the app's services,
 * registers them (and the billing stand-in) for binding, hands them the intents that are started
 * and lets Robolectric's MediaPlayer prepare any source.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public final IInAppBillingService.Stub billing = new IInAppBillingService.Stub();
    public AudioService audio;
    public DownloadService downloads;
    /** The last source that Robolectric's MediaPlayer was given. */
    public DataSource played;
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        downloads = Robolectric.buildService(DownloadService.class).create().get();
        register(new Intent(app, AudioService.class), audio.onBind(null));
        register(new Intent(app, DownloadService.class), downloads.onBind(null));
        register(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), billing);
    }

    private void register(Intent intent, android.os.IBinder binder) {
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : new ComponentName("com.android.vending", "billing");
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    /** Hands every started intent to its service and runs what the main looper holds. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            // Robolectric queues bind intents too; one with neither action nor extras asks nothing.
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (service.equals(DownloadService.class.getName())) {
                downloads.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds, for work that background threads post back. */
    public boolean runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
