package com.solvivio.wiki;

/**
 * Convenience class that offers fully typed constant access to resources.
 */
public final class R {
  private R() { }

public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_background = 0x7f0c0001;

    public static int ic_launcher_foreground = 0x7f0c0002;

    public static int ic_launcher_monochrome = 0x7f0c0003;

    public static int ic_launcher_round = 0x7f0c0004;

  }

public static final class string {
    public static int custom_url_scheme = 0x7f0d0024;

    public static int title_activity_main = 0x7f0d002d;

    public static int package_name = 0x7f0d0026;

    public static int app_name = 0x7f0d001c;

    private string() { }

    public static int shortcut_ship_guide = 0x7f0d0029;

    public static int shortcut_sea_area = 0x7f0d0028;

    public static int shortcut_training = 0x7f0d002b;

    public static int shortcut_special_dock = 0x7f0d002a;

  }

public static final class xml {
    public static int file_paths = 0x7f100001;

    public static int shortcuts = 0x7f100002;

    public static int config = 0x7f100000;

    private xml() { }

  }

public static final class drawable {
    public static int splash = 0x7f070071;

    public static int ic_shortcut_ship_guide = 0x7f070060;

    public static int ic_shortcut_sea_area = 0x7f07005f;

    public static int ic_shortcut_training = 0x7f070062;

    public static int ic_shortcut_special_dock = 0x7f070061;

    private drawable() { }

    public static int splash_bg = 0x7f070072;

  }

public static final class style {
    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

    public static int AppTheme_NoActionBar = 0x7f0e0006;

    public static int AppTheme = 0x7f0e0005;

  }

public static final class id {
    public static int shortcut_ship_guide = 0x7f080092;

    public static int shortcut_sea_area = 0x7f080091;

    public static int shortcut_training = 0x7f080094;

    public static int shortcut_special_dock = 0x7f080093;

    public static int shortcut_bar = 0x7f080090;

    private id() { }

}

public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() { }

  }

public static final class color {
    public static int colorPrimaryDark = 0x7f05002d;

    public static int colorPrimary = 0x7f05002c;

    private color() { }

}

}
