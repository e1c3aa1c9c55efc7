/*
 * A cached feed response stored per slug, with the load time used to judge staleness.
 */
package com.bradabex.ttb.codebase.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Base class: prepares feed entity
 */
@Entity
data class Feed(@PrimaryKey var slug: String, @ColumnInfo(name = "response") var response: String = "", @ColumnInfo(name = "last_load") var lastLoad: Long = 0) {
    fun needsRefresh(cacheLifetimeInSeconds: Int): Boolean {
        // Elapsed time truncates to whole seconds, so with a lifetime of 60, 60.9 s gives 60
        // (fresh) and 61 s is stale.
        val secondsSinceLastLoad = (System.currentTimeMillis() - this.lastLoad) / 1000
        return secondsSinceLastLoad > cacheLifetimeInSeconds
    }
}
