/*
 * Receives a user-center call's result code and AuthResult, for success or failure.
 */
package sdk.core.usercenter

import sdk.core.usercenter.model.AuthResult

interface UserCenterCallback {
    fun onSuccess(code: Int, authResult: AuthResult)
    fun onFailed(code: Int, authResult: AuthResult)
}
