/*
 * Binds a FrameLayout page holding an ImageView and a WebView. bind finds the image first, then
 * the web view, and uses the root itself as both rootView and container. inflate creates the page
 * and passes it to bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewbinding.ViewBindings;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public final class WebViewBinding {
    private final FrameLayout rootView;
    public final ImageView imageView;
    public final WebView webView;
    public final FrameLayout container;

    private WebViewBinding(FrameLayout rootView, ImageView imageView, WebView webView, FrameLayout container) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.webView = webView;
        this.container = container;
    }

    /**
     * If the image is missing, the web view is never looked up, and the message names
     * web_image_view since id still holds it.
     */
    public static WebViewBinding bind(View view) {
        int id = ViewIds.web_image_view;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
        if (imageView != null) {
            id = ViewIds.web_view;
            WebView webView = (WebView) ViewBindings.findChildViewById(view, id);
            if (webView != null) {
                // The root is cast, not searched for, so a non-FrameLayout root throws
                // ClassCastException after both children were found.
                FrameLayout container = (FrameLayout) view;
                return new WebViewBinding(container, imageView, webView, container);
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    public static WebViewBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.web_view_page, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
