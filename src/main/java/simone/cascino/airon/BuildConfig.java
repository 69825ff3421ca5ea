package simone.cascino.airon;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
