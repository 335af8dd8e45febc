package sandy.shofelagneyrm;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
