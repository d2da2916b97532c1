/*
 * Exposes the generated view IDs for the wrap button and the app list through static fields.
 */
package app.resources.views;

public abstract class ViewIds {


    public static int buttonViewId = com.pelvaro.mam.wrapper.sample.R.id.wrap_btn;

    public static int listViewId = com.pelvaro.mam.wrapper.sample.R.id.app_list;

}
