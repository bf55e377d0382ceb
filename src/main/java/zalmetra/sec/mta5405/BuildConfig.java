package zalmetra.sec.mta5405;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
