package me.fenrolin.kasa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.softing.fenrolin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kasaDirect";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "0.1.41";
  public static final String FLAVOR_app = "kasa";
  public static final String FLAVOR_dist = "direct";
  public static final boolean SIDELOAD_UPDATES = true;
  public static final boolean EFAKTURA = false;
}
