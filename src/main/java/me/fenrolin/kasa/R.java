package me.fenrolin.kasa;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020006;

    public static int brand_green = 0x7f020002;

    public static int brand_teal = 0x7f020003;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;

    public static int logo = 0x7f040007;

    public static int logo2 = 0x7f040008;

    public static int ic_back = 0x7f040009;
  }

  public static final class font {
    private font() {}

    public static int manrope = 0x7f050000;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_EvidencijaKasa = 0x7f0b000a;
  }
}
