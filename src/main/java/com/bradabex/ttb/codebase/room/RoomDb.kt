/*
 * Holds a process-wide Room database and runs each lookup or write on a new background thread.
 * init must run before instance is read, or the lateinit field throws. Lookups report back on the
 * main thread through FindResponse. Writes replace a feed by deleting and then inserting it, under
 * the same class lock as lookups, so a lookup never runs between the two steps.
 */
package com.bradabex.ttb.codebase.room

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.room.Room

class RoomDb private constructor(private val appDatabase: AppDatabase?) {
    companion object {
        private lateinit var roomDb : RoomDb
        /**
         * Each call builds a new database; on a version change, existing rows are dropped instead
         * of migrated.
         */
        fun init(context: Context) {
            roomDb = RoomDb(
                    Room
                            .databaseBuilder(context, AppDatabase::class.java, "database-name")
                            .fallbackToDestructiveMigration()
                            .build()
            )
        }

        val instance get() : RoomDb = roomDb
    }

    interface FindResponse {
        fun feedFound(feed: Feed)
        fun feedNotFound()
    }

    fun findBySlug(slug: String, findResponse: FindResponse) {
        Thread(Runnable {
            synchronized(RoomDb::class.java) {
                val feed = appDatabase?.feedDao()
                        ?.findBySlug(slug)

                // The result is posted to the main looper, so callbacks run on the UI thread; a
                // null result selects feedNotFound.
                Handler(Looper.getMainLooper())
                        .post(Runnable {
                            if (null == feed) findResponse.feedNotFound()
                            else findResponse.feedFound(feed)
                        })
            }
        }).start()
    }

    fun insert(feed: Feed) {
        Thread(Runnable {
            // The delete runs first because insertAll, with Room's default abort-on-conflict
            // strategy, fails when the slug already exists.
            synchronized(RoomDb::class.java) {
                // Remove previous feed response for the same slug
                appDatabase?.feedDao()
                        ?.delete(feed)

                // Add new fresh response to database
                appDatabase?.feedDao()
                        ?.insertAll(feed)
            }
        }).start()
    }
}
