/*
 * Drives a WebView through a shopping site's login, cart and add-to-cart pages to read the user's
 * cart and to add the items of a shared cart, mirroring each step in a status line, spinner and
 * two buttons. The view model's State is the hub. updateViews reacts to each new state by loading
 * a page. MyWebViewClient reacts to finished pages by injecting asset scripts or changing state.
 * Injected page code reports the cart back through the sendCart JavaScript interface.
 * onActivityCreated configures the web view before observing state, because state changes load
 * URLs into it.
 */
package com.brivanor.android.ui

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brivanor.android.R
import com.brivanor.android.api.ShareCartApi
import com.brivanor.android.model.CartItem
import com.brivanor.android.model.CartItem.Companion.getCartSize
import com.brivanor.android.model.SharedCart
import com.brivanor.android.model.State
import com.brivanor.android.model.State.CartLoaded
import com.brivanor.android.model.State.CheckingCart
import com.brivanor.android.model.State.LoggedOut
import com.brivanor.android.model.State.ReceivingCart
import com.brivanor.android.util.CartItemEvent
import com.brivanor.android.util.clearCookies
import com.brivanor.android.util.configureWebView
import com.brivanor.android.util.generateAddLink
import com.brivanor.android.views.EmptyItem
import com.brivanor.android.views.SharedCartItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import java.io.InputStream
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainFragment : Fragment() {
    companion object {
        fun newInstance() = MainFragment()
    }

    /**
     * Assigned only in setUpList; the sharedCarts observer rewrites its whole content on each
     * emission.
     */
    private lateinit var adapter: GroupAdapter<GroupieViewHolder>

    private val shareCartApi: ShareCartApi by inject()

    private val mainViewModel: MainViewModel by viewModel()

    /**
     * Last cart list seen in a CartLoaded state, and what the send button shares; it stays empty
     * until the first CartLoaded arrives.
     */
    private var cartContents: List<CartItem> = listOf()

    /**
     * Inner class instance, so its callbacks can reach mainViewModel, requireView and context of
     * this fragment.
     */
    private val webClient = MyWebViewClient()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.main_fragment, container, false)

    /**
     * Registration is tied to onStart/onStop, so cart row button events are only handled while the
     * fragment is visible.
     */
    override fun onStart() {
        super.onStart()
        setHasOptionsMenu(true)
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode runs this off the main thread, so it only forwards to the view model; button
     * ids other than delete and add_to_cart are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCartItemEvent(cartItemEvent: CartItemEvent) {
        if (cartItemEvent.buttonId == R.id.delete) {
            mainViewModel.delete(cartItemEvent.sharedCart)
        } else if (cartItemEvent.buttonId == R.id.add_to_cart) {
            mainViewModel.receiveCart(cartItemEvent.sharedCart.cartId)
        }
    }

    /**
     * Cookies are cleared before LoggedOut so the login page loaded by updateViews starts without
     * a session; the result of super is returned, so the event is not marked consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.logout) {
            clearCookies(requireView().findViewById<WebView>(R.id.webview))
            mainViewModel.stateChange(LoggedOut())
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Remote WebView inspection is switched on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // The fragment itself is passed in, which is where the sendCart JavaScript interface
        // method lives.
        configureWebView(requireView().findViewById<WebView>(R.id.webview), webClient, this)

        observeViewModel()

        requireView().findViewById<Button>(R.id.sendCartButton).setOnClickListener {
            mainViewModel.sendCart(cartContents)
        }
        requireView().findViewById<Button>(R.id.receiveCartButton).setOnClickListener {
            mainViewModel.receiveCart("")
        }

        setUpList()

        handleIntentUrl()
    }

    private fun observeViewModel() {
        mainViewModel.state.observe(this, Observer<State> { state: State ->
            if (state is CartLoaded) {
                cartContents = state.cartContents
            }
            updateViews(state)
        })

        mainViewModel.receiveCartClicks.observe(this, Observer<String> { cartId: String? ->
            if (cartId == null) return@Observer

            showReceiveCartDialog(cartId)
        })

        mainViewModel.notifications.observe(this, Observer<String?> { text: String? ->
            if (text == null) return@Observer

            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            // Resetting to null after showing keeps a re-delivered value from toasting twice; the
            // null guard above skips the reset itself.
            mainViewModel.notifications.postValue(null)
        })
    }

    /**
     * Reads a deep link's cartid query parameter, e.g. a link ending in ?cartid=AB12C leads to
     * receiveCart("AB12C"). The "handled" extra on the activity's intent stops the same link from
     * being received again when the fragment is recreated.
     */
    private fun handleIntentUrl() {
        val intent = activity?.intent
        val cartId = intent?.data?.getQueryParameter("cartid")
        if (!cartId.isNullOrBlank() && !intent!!.getBooleanExtra("handled", false)) {
            mainViewModel.receiveCart(cartId)
            activity?.intent?.putExtra("handled", true)
        }
    }

    private fun setUpList() {
        adapter = GroupAdapter()
        mainViewModel.sharedCarts.observe(this, Observer<List<SharedCart>> { sharedCarts: List<SharedCart> ->
            if (sharedCarts.isEmpty()) {
                adapter.update(listOf(EmptyItem()))
            } else {
                adapter.update(sharedCarts.map { SharedCartItem(it) })
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
    }

    private fun updateViews(state: State) {
        // Every state starts with the web view hidden; only shouldOverrideUrlLoading shows it
        // again, on sign-in URLs.
        requireView().findViewById<LinearLayout>(R.id.webviewContainer).visibility = View.GONE // hide webview for unexpected sign-in requests
        when (state) {
            is LoggedOut -> {
                requireView().findViewById<TextView>(R.id.statusText).text = getString(R.string.check_login)
                requireView().findViewById<WebView>(R.id.webview).loadUrl("https://www.amazon.com/gp/manage-lop?ref_=ya_manage_lop")
                requireView().findViewById<ProgressBar>(R.id.statusSpinner).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.receiveCartButton).isEnabled = false
                requireView().findViewById<Button>(R.id.sendCartButton).isEnabled = false
            }
            is CheckingCart -> {
                requireView().findViewById<TextView>(R.id.statusText).text = getString(R.string.checking_cart)
                requireView().findViewById<ProgressBar>(R.id.statusSpinner).visibility = View.VISIBLE
                requireView().findViewById<WebView>(R.id.webview).loadUrl("https://www.amazon.com/gp/cart/view.html")
                requireView().findViewById<Button>(R.id.receiveCartButton).isEnabled = false
                requireView().findViewById<Button>(R.id.sendCartButton).isEnabled = false
            }
            is CartLoaded -> {
                // getCartSize over the stored list gives the number used both to pick the plural
                // form and as its argument.
                val cartSize = getCartSize(cartContents)
                requireView().findViewById<TextView>(R.id.statusText).text = resources.getQuantityString(R.plurals.number_of_items, cartSize, cartSize)
                requireView().findViewById<ProgressBar>(R.id.statusSpinner).visibility = View.GONE
                requireView().findViewById<Button>(R.id.receiveCartButton).isEnabled = true
                requireView().findViewById<Button>(R.id.sendCartButton).isEnabled = true
            }
            is ReceivingCart -> {
                // Progress counts items, not pages: with completed holding 3 and remaining pages
                // of 4 and 2, the text reads 3 of 9. The first remaining page's add link is loaded
                // next, so remainingPages must not be empty here, or first() throws.
                val currentSize = getCartSize(state.completed)
                val totalSize = currentSize + state.remainingPages.sumBy { getCartSize(it) }
                requireView().findViewById<TextView>(R.id.statusText).text = resources.getString(R.string.adding_items, currentSize, totalSize)
                requireView().findViewById<WebView>(R.id.webview).loadUrl(generateAddLink(state.remainingPages.first()))
                requireView().findViewById<ProgressBar>(R.id.statusSpinner).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.receiveCartButton).isEnabled = false
                requireView().findViewById<Button>(R.id.sendCartButton).isEnabled = false
            }
        }
    }

    private fun showReceiveCartDialog(cartId: String) {
        val frameLayout = layoutInflater.inflate(R.layout.receive_dialog, null)
        val receiveCodeEditText = frameLayout.findViewById<EditText>(R.id.receiveCartId).apply {
            // Capital-letter input matches the upper-case-only check applied when OK is pressed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }

        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.receive_cart_instructions)
                .setView(frameLayout)
                .setPositiveButton("OK") { _, _ ->
                    val cartString = receiveCodeEditText.text.toString().toUpperCase()
                    // Input is upper-cased and must be exactly five letters or digits: "ab1c2"
                    // becomes "AB1C2" and is accepted, while "AB1C" or "AB-1C" only posts the
                    // error notification.
                    if (cartString.isNotEmpty() && cartString.matches(Regex("^([A-Z0-9]){5}$"))) {
                        mainViewModel.processReceiveCartId(cartString.toUpperCase())
                    } else {
                        mainViewModel.notifications.postValue("Cart ID must be exactly 5 alphanumeric characters")
                    }
                }
                .setNegativeButton("Cancel", null)
                .create()
        // The field is prefilled with the id that triggered the dialog, which may be blank.
        receiveCodeEditText.setText(cartId)

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()

        receiveCodeEditText.requestFocus()
        mainViewModel.receiveCart(null) // reset receive cart text code to null
    }

    /**
     * Called from page script, not the main thread. Only the "cartContents" type is acted on. Its
     * JSON array becomes CartItem objects, and a null parse result (for example from the input
     * "null") is turned into an empty cart.
     */
    @JavascriptInterface
    fun sendCart(type: String, input: String) {
        when (type) {
            "cartContents" -> {
                val items: List<CartItem>? = Gson().fromJson(input, object : TypeToken<List<CartItem>>() {}.type)
                mainViewModel.stateChange(CartLoaded(items ?: listOf()))
            }
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // The first matching branch wins; pages matching none only reach super.
            when {
                url == "https://www.amazon.com/gp/cart/view.html" -> {
                    // The cart page gets the reading script, whose result returns through sendCart
                    // as CartLoaded.
                    injectScript(view, "injectedScript.js")
                }
                url.startsWith("https://www.amazon.com/gp/manage-lop") -> {
                    // The login management page finishing loading is taken as being logged in, so
                    // the cart is checked next.
                    mainViewModel.stateChange(CheckingCart())
                }
                url.contains("gp/aws/cart/add.html?AssociateTag") -> {
                    // The add page carrying the associate tag gets the script that submits the
                    // items; the following page with OfferListing marks that page of items as
                    // done.
                    injectScript(view, "inject-add-cart.js")
                }
                url.contains("gp/aws/cart/add.html?OfferListing") -> {
                    finishAddingItems()
                }
            }
            super.onPageFinished(view, url)
        }

        /**
         * Without a ReceivingCart state, the error toast is shown and the cart is re-read. With
         * more than one page left, the first page moves into completed, e.g. [p1, p2, p3] becomes
         * completed plus p1 and [p2, p3], and the new state makes updateViews load p2's add link.
         * After the last page, success is shown and CheckingCart reloads the cart.
         */
        private fun finishAddingItems() {
            val receivingCart = mainViewModel.state.value as? ReceivingCart
            if (receivingCart == null) {
                Toast.makeText(context, R.string.add_cart_error, Toast.LENGTH_SHORT).show()
                mainViewModel.stateChange(CheckingCart())
            } else {
                if (receivingCart.remainingPages.size > 1) {
                    val newCompleted = receivingCart.completed.toMutableList()
                    newCompleted.addAll(receivingCart.remainingPages.first())
                    val newRemaining = receivingCart.remainingPages.subList(1, receivingCart.remainingPages.size)
                    mainViewModel.stateChange(ReceivingCart(newCompleted, newRemaining))
                } else {
                    Toast.makeText(context, R.string.cart_add_success, Toast.LENGTH_SHORT).show()
                    mainViewModel.stateChange(CheckingCart())
                }
            }
        }

        /**
         * The asset is read into a buffer sized by available() with one read, then Base64-encoded
         * without line breaks so it can sit inside a single-quoted string of the javascript: URL.
         * atob decodes it in the page, and the text is appended to head as a script element.
         */
        private fun injectScript(view: WebView, assetFile: String) {
            view.context.assets.open(assetFile).use { stream: InputStream ->
                val buffer = ByteArray(stream.available())
                stream.read(buffer)
                view.loadUrl("javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');" +
                        "parent.appendChild(script)})()")
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Any URL containing "signin" reveals the hidden web view so the user can log in; the
            // default loading behaviour is kept by returning super's result.
            if (url.contains("signin")) {
                requireView().findViewById<LinearLayout>(R.id.webviewContainer).visibility = View.VISIBLE // show invisible webview if sign in is required
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
