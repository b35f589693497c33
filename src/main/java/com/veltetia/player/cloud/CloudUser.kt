/*
 * Immutable account profile combining identity, contact, membership and storage-quota fields; the
 * two expiry values are the only nullable properties.
 */
package com.veltetia.player.cloud

data class CloudUser(
    val id: String,
    val email: String,
    val phone: String,
    val emailVerified: Boolean,
    val needsCredentialSetup: Boolean,
    val displayName: String,
    val bio: String,
    val avatarUrl: String,
    val membership: String,
    val isMember: Boolean,
    val quotaBytes: Long,
    val usedBytes: Long,
    val memberExpiresAt: Long?,
    val quotaExpiresAt: Long?,
)
