package com.belvetro.tv;

public final class R {
  public static final class style {
    public static final int AppTheme = 2130837504;
  }

  public static final class drawable {
    public static final int button_background = 2130771968;
    public static final int ic_launcher = 2130771969;
    public static final int tv_banner = 2130771970;
  }
}
