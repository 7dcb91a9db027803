package pellezo.az;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, whose sandbox also loads javax.microedition.* (the runtime's MIDP classes).
 * Robolectric leaves every javax.* class to the system class loader, where the MIDlet base class, the
 * display and MIDPHelper would see a second, unprepared copy of Android and of the app's classes.
 */
public class MidpTestRunner extends RobolectricTestRunner {

    public MidpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder copies the configuration Robolectric would use. Rebuilding from its fields
        // keeps every setting and adds only the two overrides below.
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // && binds before ||. A javax.microedition name is acquired unless it is under
                // khronos, which keeps the default rule; any other name follows Robolectric's
                // rule.
                return name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")
                        || super.shouldAcquire(name);
            }

            /** Unlike a plain runner's configuration, so that the two never share a sandbox. */
            @Override
            public boolean equals(Object o) {
                return o != null && getClass() == o.getClass() && super.equals(o);
            }
        };
    }
}
