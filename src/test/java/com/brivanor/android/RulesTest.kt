/*
 * Checks the numbering of items in add links, local id validation, server error text, saving one
 * row per cart id, and receiving an empty cart.
 */
package com.brivanor.android

import com.brivanor.android.model.State.ReceivingCart
import com.brivanor.android.util.generateAddLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The rules that the jobs rest on, beyond the paths that JobsTest takes. */
class RulesTest : Harness() {

    @Test
    fun addLinkNumbersItemsFromOne() {
        // Items are numbered from 1 in list order, each paired with its quantity.
        assertTrue(generateAddLink(ITEMS).endsWith("&ASIN.1=B001&Quantity.1=2&ASIN.2=B002&Quantity.2=3"))
    }

    @Test
    fun receiveDialogRefusesBadIdsAndShowsErrorReplies() {
        launch()
        loadCart()
        // A hyphen fails the five-alphanumeric rule, so the id is refused with a toast.
        receive("AB-12")
        assertEquals("Cart ID must be exactly 5 alphanumeric characters", ShadowToast.getTextOfLatestToast())
        receive("ZZZZ9")
        // A well-formed unknown id reaches the server, the toast shows the server's error text,
        // and no receive starts.
        waitFor { ShadowToast.getTextOfLatestToast() == "Error receiving cart: No cart is stored under that id" }
        assertTrue(viewModel.state.value !is ReceivingCart)
    }

    @Test
    fun aCartIdIsSavedOnce() {
        launch()
        loadCart()
        val id = sendCart()
        // Receiving one's own sent cart keeps the single Sent row.
        receive(id)
        waitFor { viewModel.state.value is ReceivingCart }
        settle()
        assertEquals(1, rows().size)
        assertTrue(rows()[0].second.startsWith("Sent"))
    }

    @Test
    fun anEmptyCartIsReceivedWithoutAnAddPage() {
        launch()
        loadCart("[]")
        receive(sendCart())
        // With no items there is no add page, so the app goes straight on to the cart page.
        waitFor { lastUrl == CART_PAGE }
    }
}
