package app.platform.stdid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Client of a device id service: binds the service of [pkg], sends it the caller's package and the id type,
 * and reads the id from the reply. Call it off the main thread.
 */
open class StdIdClient(private val pkg: String) {
    fun getId(context: Context, type: String): String? {
        val binders = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                service?.let { binders.offer(it) }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        if (!context.bindService(Intent().setPackage(pkg), connection, Context.BIND_AUTO_CREATE)) return null
        try {
            val binder = binders.poll(3, TimeUnit.SECONDS) ?: return null
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeString(context.packageName)
                data.writeString(type)
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                reply.readException()
                return reply.readString()
            } finally {
                data.recycle()
                reply.recycle()
            }
        } catch (e: Exception) {
            return null
        } finally {
            context.unbindService(connection)
        }
    }

    object Holder {
        @JvmField
        val INSTANCE = StdIdClient("com.oplus.stdid")
    }
}
