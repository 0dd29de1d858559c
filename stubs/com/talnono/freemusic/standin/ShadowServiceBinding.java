/*
 * Stand-in for Android's service manager (ActivityManager's part in starting and binding services),
 * which Robolectric lacks: for a service declared by the app, startService and bindService create it
 * once per application, bindService calls its onBind with the caller's intent and hands the binder to
 * the connection on the main looper, stopService destroys it. Other intents go to Robolectric.
 * Also the system's refusal of a protected broadcast (MEDIA_MOUNTED) that an app sends, which
 * Robolectric does not enforce. Registered for every test by the shadows= line of
 * robolectric.properties.
 */
package com.talnono.freemusic.standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceBinding extends ShadowContextImpl {
    /** The running services and the bound connections, of one application (so of one test). */
    private static final Map<ComponentName, Service> SERVICES = new HashMap<ComponentName, Service>();
    private static final Set<ServiceConnection> BOUND = new HashSet<ServiceConnection>();
    private static Context application;
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        Service service = service(intent, true);
        if (service == null) {
            return super.startService(intent);
        }
        super.startService(intent); // recorded for getNextStartedService
        service.onStartCommand(intent, 0, ++startId);
        return intent.getComponent();
    }

    /** Since Android 4.4 only the system may send MEDIA_MOUNTED; an app's try throws. */
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
        }
        super.sendBroadcast(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        if (!isAppService(intent)) {
            return super.stopService(intent);
        }
        super.stopService(intent);
        Service service = services().remove(intent.getComponent());
        if (service != null) {
            service.onDestroy();
        }
        return service != null;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        if (!isAppService(intent)) {
            return super.bindService(intent, connection, flags);
        }
        Service service = service(intent, (flags & Context.BIND_AUTO_CREATE) != 0);
        if (service == null) {
            return false;
        }
        final ComponentName name = intent.getComponent();
        final IBinder binder = service.onBind(intent);
        bound().add(connection);
        if (binder != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (bound().contains(connection)) {
                        connection.onServiceConnected(name, binder);
                    }
                }
            });
        }
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!bound().remove(connection)) {
            super.unbindService(connection);
        }
    }

    /** The app's running service for the intent, created if asked and not yet running; null if none. */
    private static Service service(Intent intent, boolean create) {
        if (!isAppService(intent)) {
            return null;
        }
        Service service = services().get(intent.getComponent());
        if (service == null && create) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services().put(intent.getComponent(), service);
        }
        return service;
    }

    /** Whether the intent names a service that the app's manifest declares. */
    private static boolean isAppService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return false;
        }
        try {
            app.getPackageManager().getServiceInfo(intent.getComponent(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Map<ComponentName, Service> services() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            SERVICES.clear();
            BOUND.clear();
            startId = 0;
        }
        return SERVICES;
    }

    private static Set<ServiceConnection> bound() {
        services();
        return BOUND;
    }
}
