package com.galbelio

/**
 * Outcome of one billing step: Success with its data, or Error with the billing code and message.
 */
sealed class Result<out T> {
    /**
     * Inline, so both lambdas may call suspend functions and the enclosing scope's launch.
     */
    inline fun exec(onSuccess: (T) -> Unit, onError: (Int, String) -> Unit) {
        when (this) {
            is Success -> onSuccess(data)
            is Error -> onError(code, message)
        }
    }
}

class Success<out T>(val data: T) : Result<T>()

class Error<out T>(val code: Int, val message: String) : Result<T>()
