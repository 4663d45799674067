/*
 * Tests the app-signature channel against a certificate made from fixed test bytes and set in
 * Robolectric's package manager. Each hash getter answers the uppercase hex digest of those bytes,
 * and isValidSignature compares the listed values with the MD5 digest. generateSignatureToken
 * answers a timestamp and a SHA-256 hash joined by a colon. Without a certificate, every getter
 * answers null.
 */
package com.example.af_flutter_ceshi

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.security.MessageDigest

class SignatureTest : AppTest() {
    private val channel = "$APP/app_signature"
    private val certificate = "test certificate".toByteArray()

    /**
     * Two uppercase hex digits per byte, so byte 0x0a becomes 0A and an MD5 digest gives 32
     * characters.
     */
    private fun hex(algorithm: String, bytes: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02X".format(it) }

    /**
     * Replaces the package's signing info with a single certificate built from the test bytes.
     * Tests that skip this run with no signature at all.
     */
    private fun sign() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(APP)
        info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(info.signingInfo).setSignatures(arrayOf(Signature(certificate)))
    }

    @Test
    fun hashesOfTheSigningCertificate() {
        sign()
        val md5 = hex("MD5", certificate)
        assertEquals(md5, call(channel, "getSignatureMD5"))
        assertEquals(hex("SHA-1", certificate), call(channel, "getSignatureSHA1"))
        assertEquals(hex("SHA-256", certificate), call(channel, "getSignatureSHA256"))
        assertEquals(
            mapOf("md5" to md5, "sha1" to hex("SHA-1", certificate), "sha256" to hex("SHA-256", certificate), "packageName" to APP),
            call(channel, "getFullSignatureInfo")
        )
    }

    @Test
    fun isValidSignatureMatchesMd5InAnyCase() {
        sign()
        // The lowercase MD5 in second place matches, so any list entry may match and case is
        // ignored. An empty list or no argument answers false.
        assertEquals(true, call(channel, "isValidSignature", mapOf("validSignatures" to listOf("00", hex("MD5", certificate).lowercase()))))
        assertEquals(false, call(channel, "isValidSignature", mapOf("validSignatures" to emptyList<String>())))
        assertEquals(false, call(channel, "isValidSignature"))
    }

    @Test
    fun tokenIsTimestampAndSha256OfMd5TimestampPackageAndKey() {
        sign()
        val token = call(channel, "generateSignatureToken", mapOf("secretKey" to "k")) as String
        val (timestamp, hash) = token.split(":")
        // The hash covers the MD5 hex, the timestamp, the package name and the key, joined by
        // colons, for example "md5:timestamp:package:k".
        assertEquals(hex("SHA-256", "${hex("MD5", certificate)}:$timestamp:$APP:k".toByteArray()), hash)
        val defaultKey = (call(channel, "generateSignatureToken") as String).split(":")
        // Without a secretKey, the literal YOUR_SECRET_KEY is used as the key.
        assertEquals(hex("SHA-256", "${hex("MD5", certificate)}:${defaultKey[0]}:$APP:YOUR_SECRET_KEY".toByteArray()), defaultKey[1])
    }

    @Test
    fun withoutSignatureEveryGetterAnswersNull() {
        for (method in listOf("getSignatureMD5", "getSignatureSHA1", "getSignatureSHA256", "generateSignatureToken")) {
            assertNull(method, call(channel, method))
        }
        assertNull((call(channel, "getFullSignatureInfo") as Map<*, *>)["md5"])
        assertEquals(false, call(channel, "isValidSignature", mapOf("validSignatures" to listOf(""))))
    }
}
