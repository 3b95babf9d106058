package com.brivanor.android.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brivanor.android.model.SharedCart

/*
  Room is an SQLite wrapper library to make it easier
  to store and retrieve data from a local db
 */
@Dao
interface SharedCartDao {
    @Delete
    fun delete(sharedCart: SharedCart)

    /**
     * This runs synchronously, and Room rejects main-thread queries by default.
     */
    @Query("SELECT * FROM sharedcart WHERE cartId = :cartId LIMIT 1")
    fun findOne(cartId: String): SharedCart

    @Query("SELECT * FROM sharedcart")
    fun getAll(): LiveData<List<SharedCart>>

    /**
     * REPLACE overwrites a row with the same primary key, while id 0 always gets a new key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg sharedCarts: SharedCart)
}
