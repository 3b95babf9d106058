/*
 * Base class for the Robolectric tests. Each test gets a local cart API server whose address is
 * set as the app's cartApiUrl property before any launch. It then launches MainActivity and drives
 * the UI and the WebView client by hand. Main-looper work runs only when idle() is called, so
 * every action is followed by idle(), and waitFor polls for results posted from other threads.
 * After each test the server, Koin and EventBus's default instance are torn down so the next
 * launch starts fresh.
 */
package com.brivanor.android

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cartapi.CartApiServer
import com.brivanor.android.model.CartItem
import com.brivanor.android.ui.MainActivity
import com.brivanor.android.ui.MainFragment
import com.brivanor.android.ui.MainViewModel
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

const val LIST_PAGE = "https://www.amazon.com/gp/manage-lop?ref_=ya_manage_lop"
const val CART_PAGE = "https://www.amazon.com/gp/cart/view.html"
val ITEMS = listOf(CartItem("B001", 2, "1.00", "https://img.example/1.jpg", "Tea"),
        CartItem("B002", 3, "2.00", "https://img.example/2.jpg", "Cup"))
val CART_JSON: String = Gson().toJson(ITEMS)

/** Runs the real app under Robolectric against the cart API stand-in, playing the store page's part. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    lateinit var server: CartApiServer
    lateinit var activity: MainActivity

    // Takes the first fragment as the one MainActivity adds to the content area; the cast throws
    // if another fragment comes first.
    val fragment get() = activity.supportFragmentManager.fragments.first() as MainFragment
    val viewModel get() = fragment.getViewModel<MainViewModel>()
    val web get() = view<WebView>(R.id.webview)
    // The URL last passed to the WebView's load call, as recorded by Robolectric's shadow;
    // injected() also searches it for script text.
    val lastUrl: String get() = shadowOf(web).lastLoadedUrl
    // The latest dialog shown, or null; it can be left over from an earlier call, so tests compare
    // identity or field text.
    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Before
    fun startServer() {
        server = CartApiServer()
        GlobalContext.get().setProperty("cartApiUrl", server.url)
    }

    @After
    fun stopAll() {
        server.stop()
        stopKoin()
        // Clears EventBus's private static default instance by reflection so subscribers
        // registered in one test get no events in the next.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun launch(intent: Intent? = null) {
        // setup() runs create, start and resume; calling launch again builds a new activity and
        // replaces the field.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
    }

    fun idle() = shadowOf(getMainLooper()).idle()

    fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms for up to 10 seconds, running main-looper work before each check; past
        // the deadline check() throws IllegalStateException "timed out".
        val end = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    // Gives background work about 25 x 20 ms = 500 ms plus looper runs when there is no condition
    // to wait for, as when a test checks that something did not happen.
    fun settle() = repeat(25) { idle(); Thread.sleep(20) }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun pageFinished(url: String) {
        // Calls the client's page-finished hook directly, since no real page loads here.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        idle()
    }

    // True if the asset's bytes, Base64 encoded without line breaks, appear in the last loaded
    // URL.
    fun injected(asset: String) =
        Base64.encodeToString(activity.assets.open(asset).readBytes(), Base64.NO_WRAP) in lastUrl

    /** Each row of the shared-cart list as its title and its second line. */
    fun rows(): List<Pair<String, String>> {
        val list = view<RecyclerView>(R.id.recyclerView)
        // Lays the list out at a fixed 1000 x 2000 px so it creates child views for its rows;
        // without layout childCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .map { it.findViewById<TextView>(R.id.id).text.toString() to it.findViewById<TextView>(R.id.extra_data).text.toString() }
    }

    fun loadCart(json: String = CART_JSON) {
        fragment.sendCart("cartContents", json)
        idle()
    }

    /** Sends the loaded cart with the Send button and returns the id that the list shows for it. */
    fun sendCart(): String {
        view<Button>(R.id.sendCartButton).performClick()
        waitFor { rows().any { it.second.startsWith("Sent") } }
        // Reads the five-character id out of the first row's title, for example "Cart AB12C: 5
        // items" gives AB12C.
        return Regex("Cart (\\w{5}):").find(rows().first().first)!!.groupValues[1]
    }

    fun receive(id: String) {
        view<Button>(R.id.receiveCartButton).performClick()
        idle()
        // Types the id into the receive dialog and presses the positive button, leaving validation
        // to the app.
        dialog!!.findViewById<EditText>(R.id.receiveCartId)!!.setText(id)
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
}
