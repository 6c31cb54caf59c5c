/*
 * Serves the pad page from the asset loader. Once a page loads, it refreshes the pad and passes
 * the saved button layout to the page.
 */
package club.nordalix.mobile

import android.content.Context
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
        var modo = activity.getSharedPreferences("nordalix", Context.MODE_PRIVATE).getString("botoes", "normal")
        if (modo == null) {
            modo = "normal"
        }
        // The window.setBotoes guard makes the call do nothing on pages that lack the function.
        v.evaluateJavascript("window.setBotoes&&setBotoes('" + modo + "')", null)
    }
}
