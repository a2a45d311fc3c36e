package com.mideza.app;

public final class R {

  public static final class string {
    public static int app_name = 2131689501;
    public static int accessibility_desc = 2131689499;
    private string() {}
  }

  public static final class drawable {
    public static int bg_gradient = 2131165305;
    public static int ic_eye = 2131165328;
    public static int ic_launcher_foreground = 2131165330;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
    private mipmap() {}
  }

  public static final class color {
    public static int bg_top = 2131034147;
    public static int bg_bottom = 2131034146;
    public static int card = 2131034161;
    public static int card_stroke = 2131034162;
    public static int white = 2131034895;
    public static int muted = 2131034869;
    public static int brand = 2131034149;
    public static int brand_dim = 2131034150;
    public static int ok = 2131034872;
    public static int bad = 2131034145;
    public static int black = 2131034148;
    private color() {}
  }

  public static final class style {
    public static int Theme_MideZa = 2131755559;
    private style() {}
  }

  public static final class id {
    public static int btn_start = 2131230812;
    public static int btn_calib = 2131230809;
    public static int btn_access = 2131230808;
    public static int btn_overlay = 2131230811;
    public static int btn_cam = 2131230810;
    public static int tv_server = 2131231166;
    public static int tv_access = 2131231163;
    public static int tv_overlay = 2131231165;
    public static int tv_cam = 2131231164;
    public static int et_server = 2131230882;
    public static int til_server = 2131231143;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    private layout() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 2131886080;
    private xml() {}
  }

  private R() {}
}
