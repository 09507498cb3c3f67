/*
 * Carries a user-facing message and a status code, where 0 means no HTTP response.
 */
package ro.gallario.app

class ApiException(message: String, val code: Int) : Exception(message)
