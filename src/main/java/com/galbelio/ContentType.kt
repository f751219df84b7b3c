/*
 * The two product kinds; GalbeLioManager.getType maps each to a billing product type.
 */
package com.galbelio

enum class ContentType {
    INAPP,
    SUBS
}
