/*
 * Request body that saveWithMetadata sends as JSON through Gson.
 */
package com.brivanor.android.model

data class SaveCartBody(val cart: List<CartItem>,
                        val dest: String,
                        val vendor: String)
