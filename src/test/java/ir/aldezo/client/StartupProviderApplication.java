package ir.aldezo.client;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * The app as Android starts it: Robolectric creates no manifest content provider, so this runs
 * the manifest's androidx.startup provider (which initializes WorkManager) before the app's own
 * onCreate, as the platform does.
 */
public class StartupProviderApplication extends GameDNSApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(InitializationProvider.class, "ir.aldezo.client.androidx-startup");
        super.onCreate();
    }
}
