/*
 * Drives each user job through the real UI: start screen, cart checks in the WebView, sending and
 * receiving carts through the local server, adding received pages, links, row actions and logout.
 * Each test launches MainActivity and then plays the store pages' part by calling the WebView
 * client hooks and fragment.sendCart. It checks the status text, buttons, rows, toasts, dialogs
 * and loaded URLs.
 */
package com.brivanor.android

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivanor.android.db.AppDatabase
import com.brivanor.android.model.SharedCart
import com.brivanor.android.model.State.CheckingCart
import com.brivanor.android.model.State.ReceivingCart
import com.brivanor.android.util.generateAddLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** One test a job of ../shared/JOBS.md, in its order. */
class JobsTest : Harness() {

    @Test
    fun startShowsTheLoggedOutScreen() {
        launch()
        // Before any page finishes, the app shows the login check with a spinner, both buttons off
        // and the list page loading; the empty list shows one placeholder row.
        assertEquals(activity.getString(R.string.check_login), text(R.id.statusText))
        assertEquals(View.VISIBLE, view<View>(R.id.statusSpinner).visibility)
        assertFalse(view<View>(R.id.sendCartButton).isEnabled)
        assertFalse(view<View>(R.id.receiveCartButton).isEnabled)
        assertEquals(LIST_PAGE, lastUrl)
        waitFor { rows().map { it.first } == listOf("No carts shared yet") }
    }

    @Test
    fun listPageChecksTheCartAndSignInShowsTheWebView() {
        launch()
        // Finishing the list page counts as signed in, so the app moves on to load the cart page.
        pageFinished(LIST_PAGE)
        assertEquals(activity.getString(R.string.checking_cart), text(R.id.statusText))
        assertEquals(CART_PAGE, lastUrl)
        pageFinished(CART_PAGE)
        // Finishing the cart page injects the script asset by URL, checked through its Base64
        // text.
        assertTrue(injected("injectedScript.js"))
        assertEquals(View.GONE, view<View>(R.id.webviewContainer).visibility)
        // A redirect to the sign-in path shows the WebView so the user can sign in.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://www.amazon.com/ap/signin?openid=1")
        assertEquals(View.VISIBLE, view<View>(R.id.webviewContainer).visibility)
    }

    @Test
    fun cartContentsShowTheUnitCountAndEnableTheButtons() {
        launch()
        loadCart()
        // ITEMS holds quantities 2 and 3, so the status counts 5 units, not 2 rows.
        assertEquals("5 items in your cart", text(R.id.statusText))
        assertTrue(view<View>(R.id.sendCartButton).isEnabled)
        assertTrue(view<View>(R.id.receiveCartButton).isEnabled)
        // A message of any other type leaves the cart as it was.
        fragment.sendCart("otherType", "[]")
        idle()
        assertEquals("5 items in your cart", text(R.id.statusText))
        // An empty string counts as an empty cart, giving 0.
        loadCart("")
        assertEquals("0 items in your cart", text(R.id.statusText))
    }

    @Test
    fun sendSavesTheRepliedIdAsASentRow() {
        launch()
        loadCart()
        val id = sendCart()
        // The id the server replied with, five uppercase letters or digits, is saved as one row.
        assertTrue(id.matches(Regex("[A-Z0-9]{5}")))
        assertEquals("Cart $id: 5 items", rows().single().first)
        // With the server stopped, sending again ends in an error toast.
        server.stop()
        view<View>(R.id.sendCartButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Error sending cart: ") == true }
    }

    @Test
    fun receiveSavesAReceivedRowAndAddsTheFirstPage() {
        launch()
        loadCart()
        val id = sendCart()
        // Received on another phone: one without the sent row.
        Thread { GlobalContext.get().get<AppDatabase>().clearAllTables() }.apply { start() }.join()
        waitFor { rows().map { it.first } == listOf("No carts shared yet") }
        // The lowercase id still finds the cart, though the server matches ids exactly as it
        // stored them, in uppercase.
        receive(id.lowercase())
        waitFor { viewModel.state.value is ReceivingCart }
        // All five units fit in one page here, so remainingPages holds one page with both items
        // and nothing is added yet.
        assertEquals(listOf(ITEMS), (viewModel.state.value as ReceivingCart).remainingPages)
        assertEquals("Adding items to your cart: 0 of 5", text(R.id.statusText))
        assertEquals(generateAddLink(ITEMS), lastUrl)
        waitFor { rows().any { it.second.startsWith("Received") } }
        server.stop()
        receive(id)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Error receiving cart: ") == true }
    }

    @Test
    fun addPagesMoveOnToTheNextPageThenRecheckTheCart() {
        launch()
        // An add page that is not an offer listing gets the add-cart script injected.
        pageFinished("https://www.amazon.com/gp/aws/cart/add.html?AssociateTag=tag&ASIN.1=B001")
        assertTrue(injected("inject-add-cart.js"))
        val offerListing = "https://www.amazon.com/gp/aws/cart/add.html?OfferListing.1=x"

        // An offer-listing page outside a receive means adding failed: error toast and back to
        // checking the cart.
        pageFinished(offerListing)
        assertEquals(activity.getString(R.string.add_cart_error), ShadowToast.getTextOfLatestToast())
        assertTrue(viewModel.state.value is CheckingCart)

        // Two pages of one item each: finishing the first moves it to the added list, loads the
        // second page's link and reports 2 of 5, counting the 2 units added.
        viewModel.stateChange(ReceivingCart(emptyList(), listOf(ITEMS.take(1), ITEMS.drop(1))))
        idle()
        pageFinished(offerListing)
        assertEquals(ReceivingCart(ITEMS.take(1), listOf(ITEMS.drop(1))), viewModel.state.value)
        assertEquals(generateAddLink(ITEMS.drop(1)), lastUrl)
        assertEquals("Adding items to your cart: 2 of 5", text(R.id.statusText))

        // With no pages left the app reports success and rechecks the cart.
        pageFinished(offerListing)
        assertEquals(activity.getString(R.string.cart_add_success), ShadowToast.getTextOfLatestToast())
        assertTrue(viewModel.state.value is CheckingCart)
    }

    @Test
    fun linkOpensTheReceiveDialogOnce() {
        // A view intent with a cartid query opens the receive dialog prefilled with the id in a
        // plain text field.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://carts.example/get.html?cartid=ABCDE")))
        val first = dialog
        val field = first!!.findViewById<EditText>(R.id.receiveCartId)!!
        assertEquals("ABCDE", field.text.toString())
        assertEquals(InputType.TYPE_CLASS_TEXT, field.inputType and InputType.TYPE_MASK_CLASS)
        // Relaunching with the same intent or with an empty cartid opens no new dialog, so the
        // latest dialog is still the first one.
        launch(activity.intent)
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://carts.example/get.html?cartid=")))
        assertSame(first, dialog)
    }

    @Test
    fun rowsBindAndShareTheirCart() {
        launch()
        // Titles use "items" for 3 and "item" for 1; the Sent row gets a "Sent on" line and a bold
        // title, the Received row a normal one.
        viewModel.saveSharedCart(SharedCart("ABCDE", "Sent", 3, System.currentTimeMillis()))
        waitFor { rows().size == 1 }
        viewModel.saveSharedCart(SharedCart("FGHIJ", "Received", 1, System.currentTimeMillis() - 600000))
        waitFor { rows().size == 2 }
        assertEquals(listOf("Cart ABCDE: 3 items", "Cart FGHIJ: 1 item"), rows().map { it.first })
        assertTrue(rows()[0].second.startsWith("Sent on "))
        val list = view<RecyclerView>(R.id.recyclerView)
        val titles = (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.id) }
        // A null typeface counts as normal style.
        assertEquals(listOf(Typeface.BOLD, Typeface.NORMAL), titles.map { it.typeface?.style ?: Typeface.NORMAL })
        val row = list.getChildAt(0)

        // Share opens a chooser wrapping a text share whose text ends in the cart's get link.
        row.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/get.html?cartid=ABCDE"))

        // View cart starts a view intent for the link; Copy puts the bare id on the clipboard and
        // confirms with a toast.
        val menu = overflow(row)
        menu(R.id.view_cart)
        val viewIntent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewIntent.action)
        assertTrue(viewIntent.dataString!!.endsWith("cartid=ABCDE"))
        menu(R.id.copy)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("ABCDE", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied ABCDE to clipboard.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun overflowAddsToCartAndDeletes() {
        launch()
        viewModel.saveSharedCart(SharedCart("ABCDE", "Sent", 3, System.currentTimeMillis()))
        waitFor { rows().size == 1 && rows()[0].first.contains("ABCDE") }
        val list = view<RecyclerView>(R.id.recyclerView)
        // Add to cart opens the receive dialog prefilled with the row's id; Delete removes the
        // row, leaving the placeholder.
        overflow(list.getChildAt(0))(R.id.add_to_cart)
        waitFor { dialog?.findViewById<EditText>(R.id.receiveCartId)?.text?.toString() == "ABCDE" }
        overflow(list.getChildAt(0))(R.id.delete)
        waitFor { rows().map { it.first } == listOf("No carts shared yet") }
    }

    @Test
    fun logoutClearsCookiesAndSignsInAgain() {
        launch()
        pageFinished(LIST_PAGE)
        // Logout clears all cookies and goes back to the login check on the list page.
        CookieManager.getInstance().setCookie("https://www.amazon.com", "session=1")
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.logout))
        idle()
        assertFalse(CookieManager.getInstance().hasCookies())
        assertEquals(activity.getString(R.string.check_login), text(R.id.statusText))
        assertEquals(LIST_PAGE, lastUrl)
    }

    /** Opens a row's overflow menu and gives a function that picks one of its items. */
    private fun overflow(row: View): (Int) -> Unit {
        row.findViewById<View>(R.id.overflow).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener directly with the chosen item, then runs main-looper
        // work so its effects show.
        return { id -> shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id)); idle() }
    }
}
