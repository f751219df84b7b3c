package com.galbelio.pojo

/**
 * What the app sends to its server with a purchase; loadTime is set when a purchase flow starts.
 */
class Meta(var loadTime: Long = 0L)
