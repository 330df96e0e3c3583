package ws.evvirex.loyalty;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ws.evvirex.chinainbox.loyalty";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "chinainbox";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "2.0.8";
}
