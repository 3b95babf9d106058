/*
 * Screen states for the cart flow; ReceivingCart tracks items already handled and the pages still
 * waiting.
 */
package com.brivanor.android.model

sealed class State {
    class LoggedOut : State() {
    }
    class CheckingCart : State() {
    }

    data class CartLoaded(val cartContents: List<CartItem> = emptyList()) : State() {
    }

    data class ReceivingCart(val completed: List<CartItem>, val remainingPages:List<List<CartItem>>) : State()
}
