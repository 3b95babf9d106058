/*
 * Holds screen state, receive-cart clicks and notification messages as LiveData, and connects the
 * share-cart API with the local shared-cart table. Sending a cart posts its items with fixed site
 * metadata, then records the returned id as a Sent entry. Receiving a cart fetches it by id and
 * records it as Received. It then splits the items into pages of 35 and moves the state to
 * ReceivingCart, or to CheckingCart when there are no items. Failures from either call go to
 * notifications and leave the state unchanged.
 */
package com.brivanor.android.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brivanor.android.api.ShareCartApi
import com.brivanor.android.db.AppDatabase
import com.brivanor.android.model.CartItem
import com.brivanor.android.model.SaveCartBody
import com.brivanor.android.model.SaveCartResponse
import com.brivanor.android.model.SharedCart
import com.brivanor.android.model.State
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MainViewModel(val db: AppDatabase, val shareCartApi: ShareCartApi) : ViewModel() {
    val state: MutableLiveData<State> = MutableLiveData(State.LoggedOut())
    val receiveCartClicks: MutableLiveData<String> = MutableLiveData(null)
    val notifications: MutableLiveData<String?> = MutableLiveData(null)

    /**
     * Calls the DAO's getAll on every access instead of caching the result.
     */
    val sharedCarts: LiveData<List<SharedCart>>
        get() = db.sharedCartDao().getAll()
    fun saveSharedCart(sharedCart: SharedCart) {
        // Runs the lookup and insert on a new thread so database work stays off the caller's
        // thread; a cart whose id is already stored is skipped.
        Thread(Runnable {
            if (db.sharedCartDao().findOne(sharedCart.cartId) == null) {
                db.sharedCartDao().insertAll(sharedCart)
            }
        }).start()
    }

    fun delete(sharedCart: SharedCart) {
        db.sharedCartDao().delete(sharedCart)
    }

    fun receiveCart(cartId: String?) {
        receiveCartClicks.postValue(cartId)
    }

    /**
     * postValue lets callers on any thread change state; observers receive the value on the main
     * thread.
     */
    fun stateChange(newState: State) {
        state.postValue(newState)
    }

    fun sendCart(items: List<CartItem>) {
        shareCartApi.saveWithMetadata(SaveCartBody(items, "amazon.com", "amazon"))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<SaveCartResponse> { response ->
                saveSharedCart(SharedCart(response.cartid, "Sent", CartItem.getCartSize(items), System.currentTimeMillis()))
            }, Consumer<Throwable> { e ->
                notifications.postValue("Error sending cart: ${e.message}")
            })
    }

    fun processReceiveCartId(cartId: String) {
        shareCartApi.get(cartId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.error == null || response.error.isBlank()) {
                    saveSharedCart(SharedCart(cartId, "Received", CartItem.getCartSize(response.items), System.currentTimeMillis()))
                    // For example, 80 items give pages of 35, 35 and 10, while zero items give no
                    // pages.
                    val itemPages: List<List<CartItem>> = response.items.chunked(35)
                    stateChange(if (itemPages.isEmpty()) State.CheckingCart() else State.ReceivingCart(emptyList(), itemPages))
                } else {
                    notifications.postValue("Error receiving cart: ${response.error}")
                }
            }, { e ->
                notifications.postValue("Error receiving cart: ${e.message}")
            })
    }
}
