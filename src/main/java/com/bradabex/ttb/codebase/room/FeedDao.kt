/*
 * Room queries on the feed table. They block the calling thread, so RoomDb calls them from
 * background threads.
 */
package com.bradabex.ttb.codebase.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

/**
 * Base class: methods to access entity
 */
@Dao
interface FeedDao {
    @get:Query("SELECT * FROM feed")
    val all: List<Feed>

    @Query("SELECT * FROM feed WHERE slug = :slug LIMIT 1")
    fun findBySlug(slug: String): Feed?

    @Insert
    fun insertAll(vararg feeds: Feed)

    /**
     * Room matches the row to delete by primary key, so only the slug of the passed Feed matters.
     */
    @Delete
    fun delete(feed: Feed)
}
