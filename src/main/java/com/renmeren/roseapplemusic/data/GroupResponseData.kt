/*
 * Declares no fields or methods; being open, subclasses inherit only its type.
 */
package com.renmeren.roseapplemusic.data

open class GroupResponseData {
}
