/*
 * Outcome of one AttentionAccountApi call: the value on success, or the message to show and
 * whether the backend refused the stored token.
 */
package com.example

sealed class AttentionApiResult<out T> {
    data class Success<T>(val value: T) : AttentionApiResult<T>()
    data class Error(val message: String, val unauthorized: Boolean = false) : AttentionApiResult<Nothing>()
}
