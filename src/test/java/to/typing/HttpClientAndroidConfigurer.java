package to.typing;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all keeps a trimmed 4.0-era copy of some org.apache.http classes (HttpConnectionParams,
 * the socket factories and host name verifiers), and the sandbox prefers it over httpcore and
 * httpclient 4.5, whose other classes then fail on missing members (the S3 client first). Loading
 * org.apache.http outside the sandbox gives every caller the one 4.5 copy that the pom names.
 */
public class HttpClientAndroidConfigurer extends AndroidConfigurer {

    public HttpClientAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
