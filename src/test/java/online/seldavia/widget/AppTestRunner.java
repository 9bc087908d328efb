package online.seldavia.widget;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import stubs.SiteStandIn;

/**
 * Robolectric started as a device starts the app: the manifest's content providers (androidx.startup's, which
 * initializes WorkManager) are created before Application.onCreate, every test begins with the process statics
 * of WorkManager, androidx.startup and Glide cleared, and the site stand-in answers for the code's host names from the named data.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /** The folder named with -Dstub.site.data, else the stand-in's own; each test starts with it. */
    private static final String SITE_DATA = System.getProperty(SiteStandIn.DATA_PROPERTY, "stubs/site-data");

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            SiteStandIn.start(SITE_DATA);
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        clearStatics(loader.loadClass("androidx.work.impl.WorkManagerImpl"), "sDefaultInstance", "sDelegatedInstance");
        clearStatics(loader.loadClass("androidx.work.impl.constraints.trackers.Trackers"), "sInstance");
        clearStatics(loader.loadClass("androidx.startup.AppInitializer"), "sInstance");
        clearStatics(loader.loadClass("com.bumptech.glide.Glide"), "glide");
        SiteStandIn.start(SITE_DATA);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static void clearStatics(Class<?> owner, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
