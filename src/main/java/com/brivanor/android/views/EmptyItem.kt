/*
 * Shows a placeholder row in the shared-cart list when no carts exist. It reuses the cart row
 * layout, puts fixed messages in its two text views and hides its share and overflow buttons.
 */
package com.brivanor.android.views

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.brivanor.android.R
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

class EmptyItem : Item() {

    override fun getLayout(): Int {
        return R.layout.shared_cart_item
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val idView = viewHolder.containerView.findViewById<TextView>(R.id.id)
        idView.text = "No carts shared yet"

        val dataView = viewHolder.containerView.findViewById<TextView>(R.id.extra_data)
        dataView.text = "Send or receive a cart to get started"

        val shareButton = viewHolder.containerView.findViewById<ImageButton>(R.id.share)
        // SharedCartItem turns both buttons visible in this same layout, so they must be hidden
        // here explicitly.
        shareButton.visibility = View.GONE

        val overflow = viewHolder.containerView.findViewById<ImageButton>(R.id.overflow)
        overflow.visibility = View.GONE
    }
}
