package com.mivitor.myuptodate;

public final class R {

  private R() {
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int activity_webview_blocked = 0x7f0b001d;

    private layout() {
    }
  }

  public static final class id {
    public static int webview_error_title = 0x7f0800d1;
    public static int webview_error_message = 0x7f0800cf;
    public static int webview_error_version = 0x7f0800d3;
    public static int webview_error_retry_button = 0x7f0800d0;
    public static int webview_error_update_button = 0x7f0800d2;

    private id() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0037;
    public static int package_name = 0x7f0e0041;
    public static int title_activity_main = 0x7f0e004d;
    public static int download_notification_channel_name = 0x7f0e0039;
    public static int download_notification_channel_desc = 0x7f0e0038;
    public static int download_notification_title_default = 0x7f0e003b;
    public static int download_notification_progress = 0x7f0e003a;
    public static int whats_new_channel_name = 0x7f0e005b;
    public static int whats_new_channel_desc = 0x7f0e005a;
    public static int whats_new_notification_title = 0x7f0e005d;
    public static int whats_new_notification_body = 0x7f0e005c;
    public static int support_message_channel_name = 0x7f0e0045;
    public static int support_message_channel_desc = 0x7f0e0044;
    public static int support_message_notification_title = 0x7f0e0048;
    public static int support_message_notification_body_admin = 0x7f0e0046;
    public static int support_message_notification_body_user = 0x7f0e0047;
    public static int support_watch_channel_name = 0x7f0e004a;
    public static int support_watch_channel_desc = 0x7f0e0049;
    public static int support_watch_notification_title = 0x7f0e004c;
    public static int support_watch_notification_body = 0x7f0e004b;
    public static int webview_error_message_crash = 0x7f0e004e;
    public static int webview_error_message_crash_huawei = 0x7f0e004f;
    public static int webview_error_message_recovery = 0x7f0e0050;
    public static int webview_error_message_unsupported = 0x7f0e0051;
    public static int webview_error_message_unsupported_huawei = 0x7f0e0052;
    public static int webview_error_retry_button = 0x7f0e0053;
    public static int webview_error_title_crash = 0x7f0e0054;
    public static int webview_error_title_recovery = 0x7f0e0055;
    public static int webview_error_title_unsupported = 0x7f0e0056;
    public static int webview_error_update_button = 0x7f0e0057;
    public static int webview_error_update_button_huawei = 0x7f0e0058;
    public static int webview_error_version_info = 0x7f0e0059;

    private string() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {
    }
  }

  public static final class drawable {
    public static int splash = 0x7f070086;
    public static int ic_launcher_background = 0x7f070075;
    public static int ic_launcher_foreground = 0x7f070076;
    public static int ic_launcher_legacy = 0x7f070077;

    private drawable() {
    }
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f050047;

    private color() {
    }
  }

  public static final class xml {
    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;

    private xml() {
    }
  }

  public static final class style {
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme = 0x7f0f0005;

    private style() {
    }
  }
}
