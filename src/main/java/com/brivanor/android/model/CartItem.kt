/*
 * Holds one line item of a cart and counts a cart's units.
 */
package com.brivanor.android.model

data class CartItem(val asin: String, val quantity: Int,
                    val price: String, val img: String, val name: String) {
    companion object {
        /**
         * Sums quantities rather than entries: items with quantities 2 and 3 give 5, and an empty
         * list gives 0.
         */
        fun getCartSize(list: List<CartItem>) : Int {
            var size = 0
            for (item in list) {
                size += item.quantity
            }
            return size
        }
    }
}
