/*
 * Pairs an integer status code with a body string that may be null.
 */
package com.evnovio.kutil

data class MyResponse(val statusCode: Int, val body: String?)
