package standin.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Host part, not the app: Robolectric turns native methods and System.loadLibrary into no-ops in
 * the classes it instruments, so the JNI bindings over LAME are left as they are.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("com.welvizo.smartwalkietalkie.Util")
                .doNotInstrumentPackage("net.sourceforge.lame")
                .build();
    }
}
