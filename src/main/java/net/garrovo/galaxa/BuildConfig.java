package net.garrovo.galaxa;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
