package com.ixbevia.constellationlauncher;

public final class R {
    public static final class style {
        public static final int AppTheme = 2130968576;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_foreground = 2130903041;
        public static final int ic_launcher_monochrome = 2130903042;
        public static final int ic_launcher_round = 2130903043;
    }
  public static final class drawable { public final static int splash = 2130837504; public final static int splash_icon = 2130837505; }
  public static final class color { public static final int ic_launcher_background = 2130771968; }
}
