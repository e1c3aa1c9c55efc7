/*
 * Room database holding one table of Feed rows at schema version 5.
 */
package com.bradabex.ttb.codebase.room

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Base class: manages Room database
 */
@Database(entities = [Feed::class], version = 5, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun feedDao(): FeedDao
}
