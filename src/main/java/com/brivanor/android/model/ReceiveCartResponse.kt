package com.brivanor.android.model

/*
  This response is returned when you open up
  the /get/:id endpoint to retrieve the cart
 */
data class ReceiveCartResponse(val items: List<CartItem>,
                               val store: String?,
                               val error: String?)
