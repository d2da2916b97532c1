/*
 * Holds integer resource ids grouped by resource kind in nested static holder classes, each with a
 * private constructor so neither the outer class nor any group can be instantiated; callers read
 * the fields directly, as in AppResources.layout.activity_webview.
 */
package com.pelvaro.authmanagerlite;

public final class AppResources {
    private AppResources() {
    }

    public static final class color {
        /**
         * These fields are public static but not final, so any code can reassign them at runtime
         * and later reads see the new value; they are also not compile-time constants, so they
         * cannot serve as switch case labels.
         */
        public static int action_bar_title_dark = 2131100196;
        public static int black = 2131100211;
        public static int colorAccent = 2131100239;
        public static int colorPrimary = 2131100240;
        public static int colorPrimaryDark = 2131100241;
        public static int color_05758A = 2131100243;
        public static int divider_color = 2131100331;
        public static int error_page_code_color = 2131100336;
        public static int error_page_description_color = 2131100337;
        public static int error_page_retry_color = 2131100338;
        public static int progress_bar_background_color = 2131101041;
        public static int progress_bar_color = 2131101042;
        public static int transparent = 2131101090;
        public static int white = 2131101097;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165268;
        public static int activity_vertical_margin = 2131165269;
        public static int dim_10dp = 2131165458;
        public static int dim_12dp = 2131165459;
        public static int dim_20dp = 2131165465;
        public static int dim_28dp = 2131165470;
        public static int divider_width = 2131165488;
        public static int progress_bar_width = 2131166217;

        private dimen() {
        }
    }

    public static final class id {
        /**
         * webView and webview are two distinct ids whose names differ only by letter case, so
         * lookups must use the exact spelling.
         */
        public static int browser_view = 2131361980;
        public static int webView = 2131363200;
        public static int webview = 2131363203;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_webview = 2131558460;
        public static int browser_webview = 2131558471;
        public static int divider_view = 2131558535;
        public static int dsauth_logout_activity = 2131558538;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755039;
        public static int ic_launcher_round = 2131755041;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2132017516;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132082701;

        private style() {
        }
    }

}
