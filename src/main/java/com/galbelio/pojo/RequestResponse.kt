package com.galbelio.pojo

/**
 * The app server's answer to a purchase report: success says whether it was accepted.
 */
class RequestResponse(val id: String, val uid: String, val body: Any?, val success: Boolean)
