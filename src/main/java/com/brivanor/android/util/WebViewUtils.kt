/*
 * Helpers for the embedded web view: one wires up the JavaScript bridge and page settings, one
 * wipes cookies and cache, and one builds a cart-add URL from items.
 */
package com.brivanor.android.util

import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivanor.android.model.CartItem
import com.brivanor.android.ui.MainFragment

fun configureWebView(webview: WebView, webViewClient: WebViewClient, jsInterface: MainFragment) {
    // If a call fails partway through, the error is logged and swallowed, so settings applied
    // earlier remain in place.
    try {
        val webSettings = webview.settings
        // Page scripts reach the fragment through the BridgeToAndroid object.
        webview.addJavascriptInterface(jsInterface, "BridgeToAndroid")
        webview.webViewClient = webViewClient
        webview.webChromeClient = WebChromeClient()
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.builtInZoomControls = true
        webSettings.javaScriptEnabled  = true
        webSettings.setAppCacheEnabled(true)
        webSettings.setAppCachePath("")
        webSettings.setDatabaseEnabled(true)
        webSettings.domStorageEnabled = true
    } catch (e: Exception) {
        Log.e("MainFragment", "Error configuring web view", e)
    }
}
fun clearCookies(webview: WebView) {
    // API 22 and up clear cookies through CookieManager and flush them; older versions sync the
    // removal through CookieSyncManager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    } else {
        val cookieSyncMngr = CookieSyncManager.createInstance(webview.context)
        cookieSyncMngr.startSync()
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()
        cookieManager.removeSessionCookie()
        cookieSyncMngr.stopSync()
        cookieSyncMngr.sync()
    }
    webview.clearCache(true)
}
fun generateAddLink(items: List<CartItem>): String {
    val addLink = "https://www.amazon.com/gp/aws/cart/add.html?AssociateTag=YOUR_ASSOCIATE_TAG&tag=YOUR_ASSOCIATE_TAG&"
    // Numbering starts at 1, so two items produce ASIN.1, Quantity.1, ASIN.2 and Quantity.2,
    // joined by &. With no items, only the base URL, which ends in &, is returned.
    val itemSegments = items.mapIndexed { index, it ->
        "ASIN.${index+1}=${it.asin}&Quantity.${index+1}=${it.quantity}"
    }
    return addLink + itemSegments.joinToString("&")
}
