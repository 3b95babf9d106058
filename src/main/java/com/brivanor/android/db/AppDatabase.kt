/*
 * Room database with one table of SharedCart rows, reached through its generated SharedCartDao.
 */
package com.brivanor.android.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.brivanor.android.model.SharedCart

@Database(entities = [SharedCart::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sharedCartDao(): SharedCartDao
}
