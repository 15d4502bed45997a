package ir.aldezo.client;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * The app as Android starts it: Robolectric creates no manifest content provider, so this runs
 * the manifest's androidx.startup provider (which initializes WorkManager) before the app's own
 * onCreate, as the platform does. Robolectric keeps static fields from test to test, so the
 * start-up library's and WorkManager's singletons of the previous test's app are dropped first.
 */
public class StartupProviderApplication extends GameDNSApplication {
    @Override
    public void onCreate() {
        try {
            for (Field singleton : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
                singleton.setAccessible(true);
                singleton.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "ir.aldezo.client.androidx-startup");
        super.onCreate();
    }
}
