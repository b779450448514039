/*
 * Holds one affirmation entry: an identifier, its intention and its text.
 */
package com.galvanix.lax

data class AffirmationModel(
    val id: String,
    val intention: String,
    val affirmation: String
)
