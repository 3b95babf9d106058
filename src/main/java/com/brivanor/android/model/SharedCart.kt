package com.brivanor.android.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/*
  The model class for our Room ORM SQL db
 */
@Entity(tableName = "sharedcart")
data class SharedCart(val cartId: String, val method: String, val numberItems: Int, val date: Long,
                      @PrimaryKey(autoGenerate = true) val id: Int = 0)
