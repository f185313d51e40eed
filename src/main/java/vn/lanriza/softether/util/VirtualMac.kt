/*
 * Builds the 6-byte virtual MAC either from a SHA-256 digest of a prefixed installation id or from
 * random bytes. Both are forced into locally administered unicast form.
 */
package vn.lanriza.softether.util

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SoftEther virtual MAC derivation. The installation identity keeps the MAC stable
 * across app restarts; derivation FAILS CLOSED on blank/short install ids (returns
 * null -> the caller falls back to a random MAC).
 */
internal object VirtualMac {
	/** Minimum installation-id length in UTF-8 bytes required to derive a stable MAC. */
	const val MIN_INSTALL_ID_BYTES = 16

	/** Stable locally-administered unicast MAC for this installation id, or null (fail closed). */
	fun derive(installId: String): ByteArray? {
		val utf8 = installId.toByteArray(Charsets.UTF_8)
		// Length is measured in UTF-8 bytes, so 16 ASCII characters pass, while shorter or
		// all-whitespace ids return null.
		if (utf8.size < MIN_INSTALL_ID_BYTES || installId.isBlank()) return null
		val hash = MessageDigest.getInstance("SHA-256").digest(
			"rt-mac-v2:".toByteArray(Charsets.UTF_8) + utf8,
		)
		// The MAC is the first six digest bytes, so the same id always yields the same address.
		val mac = hash.copyOf(6)
		mac[0] = ((mac[0].toInt() and 0xfe) or 0x02).toByte() // locally administered + unicast
		return mac
	}

	/** Fresh per-session locally-administered unicast MAC (fail-closed fallback). */
	fun random(fill: (ByteArray) -> Unit = SecureRandom()::nextBytes): ByteArray {
		val mac = ByteArray(6)
		fill(mac)
		// Same bit fix as derive: e.g. a random first byte 0x57 becomes 0x56.
		mac[0] = ((mac[0].toInt() and 0xfe) or 0x02).toByte()
		return mac
	}
}
