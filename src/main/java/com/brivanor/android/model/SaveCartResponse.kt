package com.brivanor.android.model

/*
  This response is returned when you open up
  the /make/saveWithMetadata endpoint to save the corresponding cart
 */
data class SaveCartResponse(val cartid: String)
