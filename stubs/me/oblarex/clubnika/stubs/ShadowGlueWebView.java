// Stand-in for the system WebView's class loader: Robolectric's WebView has none, so androidx.webkit
// could not find the support-library glue. This shadow hands it the loader holding the stand-in glue.
package me.oblarex.clubnika.stubs;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
