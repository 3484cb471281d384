/*
 * No-op action that refreshHost uses as its default actionBefore.
 */
package app.httpdns.core

object EmptyActionDefault : Function0<Unit> {
    override fun invoke() {
    }
}
