package us.mivitix.lockwitheye;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
