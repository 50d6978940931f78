package com.lanvarel.youyang;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary=0x7f06003e;
    public static int iconBackground=0x7f06007b;
    public static int splashscreen_background=0x7f0603c7;
    private color() {}
  }

  public static final class drawable {
    public static int assets_images_creationhome_inspiration_motionadapted=0x7f080077;
    public static int assets_images_creationhome_inspiration_motionoriginal=0x7f080078;
    public static int assets_images_creationhome_inspiration_petadapted=0x7f080079;
    public static int assets_images_creationhome_inspiration_petoriginal=0x7f08007a;
    public static int assets_images_creationhome_inspiration_storyadapted=0x7f08007b;
    public static int assets_images_creationhome_inspiration_storyoriginal=0x7f08007c;
    public static int assets_images_creationhome_inspiration_talkadapted=0x7f08007d;
    public static int assets_images_creationhome_inspiration_talkoriginal=0x7f08007e;
    public static int assets_images_homebrandmark=0x7f08007f;
    public static int assets_images_logo=0x7f080080;
    public static int assets_images_motion_assistant=0x7f080081;
    public static int assets_images_preparationassistant=0x7f080082;
    public static int ic_launcher_background=0x7f0800f7;
    public static int node_modules_exporouter_assets_arrow_down=0x7f08018f;
    public static int node_modules_exporouter_assets_arrow_right=0x7f080190;
    public static int node_modules_exporouter_assets_checkmark=0x7f080191;
    public static int node_modules_exporouter_assets_error=0x7f080192;
    public static int node_modules_exporouter_assets_file=0x7f080193;
    public static int node_modules_exporouter_assets_forward=0x7f080194;
    public static int node_modules_exporouter_assets_pkg=0x7f080195;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon=0x7f080196;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask=0x7f080197;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon=0x7f080198;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon=0x7f080199;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon=0x7f08019a;
    public static int node_modules_exporouter_assets_sitemap=0x7f08019b;
    public static int node_modules_exporouter_assets_unmatched=0x7f08019c;
    public static int rn_edit_text_material=0x7f0801b0;
    public static int splashscreen_logo=0x7f0801b9;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port=0x7f0b0049;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_foreground=0x7f100001;
    public static int ic_launcher_round=0x7f100002;
    private mipmap() {}
  }

  public static final class raw {
    public static int assets_images_creationhome_badgebackground=0x7f120000;
    public static int assets_images_creationhome_herocircle=0x7f120001;
    public static int keep=0x7f120002;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular=0x7f120003;
    private raw() {}
  }

  public static final class string {
    public static int app_name=0x7f130022;
    public static int expo_splash_screen_resize_mode=0x7f1300bf;
    public static int expo_system_ui_user_interface_style=0x7f1300c0;
    public static int react_native_dev_server_ip=0x7f1301a9;
    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f14000d;
    public static int Theme_App_SplashScreen=0x7f14028b;
    private style() {}
  }
}
