/*
 * Binds one SharedCart to a swipeable list row with a pluralised title, a method-and-date line,
 * and share and overflow buttons whose clicks come back to this item's onClick. The overflow popup
 * opens the cart in a browser for viewing or editing, or copies its ID. For adding to cart or
 * deleting, it posts a CartItemEvent on the default EventBus, so a subscriber does the actual
 * work.
 */
package com.brivanor.android.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper

import com.brivanor.android.R
import com.brivanor.android.model.SharedCart
import com.brivanor.android.util.CartItemEvent
import com.brivanor.android.util.launchShareIntent
import com.brivanor.android.util.launchUrlIntent
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import java.text.DateFormat
import java.text.SimpleDateFormat

import org.greenrobot.eventbus.EventBus

class SharedCartItem(private val sharedCart: SharedCart) : Item(), View.OnClickListener {

    private val dateFormat: DateFormat

    init {
        this.dateFormat = SimpleDateFormat.getDateTimeInstance()
    }

    override fun getLayout(): Int {
        return R.layout.shared_cart_item
    }

    /**
     * Lets the row be swiped either left or right; what a swipe does is left to the list's touch
     * handling.
     */
    override fun getSwipeDirs(): Int {
        return ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val title = viewHolder.containerView.findViewById<TextView>(R.id.id)
        // numberItems both picks the plural form and fills the second format argument after
        // cartId.
        title.text = title.context.resources.getQuantityString(R.plurals.shared_cart,
                sharedCart.numberItems,
                sharedCart.cartId,
                sharedCart.numberItems)

        val extraData = viewHolder.containerView.findViewById<TextView>(R.id.extra_data)
        extraData.text = title.context.getString(R.string.cart_extra,
                sharedCart.method,
                dateFormat.format(sharedCart.date))

        // Only the top row can turn bold, and only while its cart is under two minutes old. The
        // else branch resets the typeface because a recycled view may still be bold from an
        // earlier bind.
        if (position == 0 && lastTwoMinutes(sharedCart.date)) {
            title.setTypeface(null, Typeface.BOLD)
        } else {
            title.setTypeface(null, Typeface.NORMAL)
        }

        val shareButton = viewHolder.containerView.findViewById<ImageButton>(R.id.share)
        // Set explicitly because EmptyItem hides these buttons in the same layout.
        shareButton.visibility = View.VISIBLE
        shareButton.setOnClickListener(this)
        val overflow = viewHolder.containerView.findViewById<ImageButton>(R.id.overflow)
        overflow.visibility = View.VISIBLE
        overflow.setOnClickListener(this)
    }

    private fun showOverflow(v: View) {
        val popup = PopupMenu(v.context, v)
        popup.inflate(R.menu.menu_item)
        // Returning true marks the click as handled; unknown ids return false.
        popup.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.view_cart -> {
                    v.context.launchUrlIntent(String.format("https://share-a-cart.com/get-mobile.html?cartid=%s",
                            sharedCart.cartId))
                    true
                }
                R.id.edit_cart -> {
                    v.context.launchUrlIntent(String.format("https://share-a-cart.com/make.html?cartid=%s",
                            sharedCart.cartId))
                    true
                }
                R.id.add_to_cart -> {
                    // The event carries the cart and the chosen menu id to whoever subscribes.
                    EventBus.getDefault().post(CartItemEvent(sharedCart, R.id.add_to_cart))
                    true
                }
                R.id.copy -> {
                    Toast.makeText(v.context, "Copied "+sharedCart.cartId+" to clipboard.", Toast.LENGTH_SHORT).show()
                    val clipboard = v.context
                            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Cart ID",
                            sharedCart.cartId)
                    clipboard.setPrimaryClip(clip)
                    true
                }
                R.id.delete -> {
                    EventBus.getDefault().post(CartItemEvent(sharedCart, R.id.delete))
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Null and ids other than share and overflow are ignored; share sends a link built from the
     * cart id.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.share -> view.context.launchShareIntent("Share-A-Cart Amazon link",
                    "https://www.share-a-cart.com/get.html?cartid=" + sharedCart.cartId)
            R.id.overflow -> {
                showOverflow(view)
            }
        }
    }

    /**
     * The date is in epoch milliseconds and 120000 ms is two minutes. A date 90 s old gives true
     * and 150 s old gives false; a future date also gives true.
     */
    private fun lastTwoMinutes(date: Long): Boolean {
        return System.currentTimeMillis() - date < 120000
    }
}
