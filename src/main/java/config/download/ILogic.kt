package config.download

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.m
import sdk.core.cloud.config.stat.TaskStat

/** What the downloader asks of its instance: a stat per item and the recording of events. */
interface ILogic {
    /**
     * Each config item gets its own stat.
     */
    fun createTaskStat(configItem: m): TaskStat

    /**
     * categoryId and eventId name the event, and map holds its string attributes.
     */
    fun recordEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)
}
