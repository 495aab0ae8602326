package to.typing;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
