/*
 * No-op zero-argument action that returns immediately when invoked.
 */
package app.httpdns.core

    object EmptyActionLocal: Function0<Unit> {
        override fun invoke() {

        }
    }
