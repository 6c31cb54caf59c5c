/*
 * Serves the pad page from the asset loader. Once a page loads, it refreshes the pad and passes
 * the saved button layout to the page.
 */
package club.nordalix.mobile

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

class PadWebViewClient(
    private val loader: WebViewAssetLoader,
    private val activity: GameActivity
) : WebViewClient() {

    override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? {
        // A null from the loader lets the WebView load the request normally.
        return loader.shouldInterceptRequest(r.url)
    }

    override fun onPageFinished(v: WebView, url: String) {
        activity.updatePad()
        var string = activity.getSharedPreferences("nordalix", 0).getString("botoes", "normal")
        if (string == null) {
            string = "normal"
        }
        // The window.setBotoes guard makes the call do nothing on pages that lack the function.
        v.evaluateJavascript("window.setBotoes&&setBotoes('" + string + "')", null)
    }
}
