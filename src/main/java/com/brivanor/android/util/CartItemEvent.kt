/*
 * Pairs a shared cart with the id of the button pressed for it.
 */
package com.brivanor.android.util

import com.brivanor.android.model.SharedCart

data class CartItemEvent(val sharedCart: SharedCart, val buttonId: Int)
