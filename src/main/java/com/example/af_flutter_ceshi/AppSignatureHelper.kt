/*
 * Reads the running app's first signing certificate from the package manager and turns it into
 * uppercase hex digests: MD5, SHA-1 and SHA-256. Each public digest getter goes through
 * getSignature, then hashSignature and bytesToHex. A getter returns null when the certificate
 * can't be read or hashing throws. getFullSignatureInfo bundles the three digests with the package
 * name, isValidSignature compares the MD5 against a caller list ignoring case, and
 * generateSignatureToken hashes the MD5, current time, package name and a secret into a
 * timestamped SHA-256 string. The object keeps no state besides the log tag.
 */
package com.example.af_flutter_ceshi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import java.security.MessageDigest

/**
 * 应用签名助手类
 * 用于获取APK签名信息
 */
object AppSignatureHelper {
    
    private const val TAG = "AppSignatureHelper"
    
    /**
     * 获取当前应用的签名MD5值
     * @param context 应用上下文
     * @return 签名的MD5值（十六进制字符串），获取失败时为null
     */
    fun getSignatureMD5(context: Context): String? {
        return try {
            val signature = getSignature(context)
            if (signature != null) {
                // The algorithm name goes to MessageDigest.getInstance, which throws for an
                // unknown name; the catch below turns that, like any other exception, into null.
                hashSignature(signature, "MD5")
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "获取签名MD5失败", e)
            null
        }
    }
    
    /**
     * 获取当前应用的签名SHA1值
     * @param context 应用上下文
     * @return 签名的SHA1值（十六进制字符串），获取失败时为null
     */
    fun getSignatureSHA1(context: Context): String? {
        return try {
            val signature = getSignature(context)
            if (signature != null) {
                hashSignature(signature, "SHA-1")
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "获取签名SHA1失败", e)
            null
        }
    }
    
    /**
     * 获取当前应用的签名SHA256值
     * @param context 应用上下文
     * @return 签名的SHA256值（十六进制字符串），获取失败时为null
     */
    fun getSignatureSHA256(context: Context): String? {
        return try {
            val signature = getSignature(context)
            if (signature != null) {
                hashSignature(signature, "SHA-256")
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "获取签名SHA256失败", e)
            null
        }
    }
    
    /**
     * 获取应用签名
     * @param context 应用上下文
     * @return 签名字节数组
     */
    private fun getSignature(context: Context): ByteArray? {
        return try {
            val packageName = context.packageName
            val packageManager = context.packageManager
            
            // 根据Android版本使用不同的方式获取签名
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures
            }
            
            // Only the first signer is hashed, so any further signers are ignored; an empty or
            // null array gives null.
            if (signatures != null && signatures.isNotEmpty()) {
                signatures[0].toByteArray()
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "获取签名失败", e)
            null
        }
    }
    
    /**
     * 计算签名的哈希值
     * @param signatureBytes 签名字节数组
     * @param algorithm 哈希算法（MD5, SHA-1, SHA-256等）
     * @return 哈希值的十六进制字符串
     */
    private fun hashSignature(signatureBytes: ByteArray, algorithm: String): String {
        val messageDigest = MessageDigest.getInstance(algorithm)
        val digest = messageDigest.digest(signatureBytes)
        return bytesToHex(digest)
    }
    
    /**
     * 将字节数组转换为十六进制字符串
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = "0123456789ABCDEF".toCharArray()
        // Each byte takes two characters, so a 16-byte MD5 gives 32 characters and a 32-byte
        // SHA-256 gives 64.
        val hexString = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xFF maps a negative byte into 0..255, so byte -1 becomes 255 and
            // prints as "FF" instead of giving a negative array index.
            val v = bytes[i].toInt() and 0xFF
            hexString[i * 2] = hexChars[v ushr 4]
            hexString[i * 2 + 1] = hexChars[v and 0x0F]
        }
        return String(hexString)
    }
    
    /**
     * 获取完整的签名信息
     * @param context 应用上下文
     * @return 包含各种哈希值及包名的Map结构
     */
    fun getFullSignatureInfo(context: Context): Map<String, String?> {
        // Each digest call reads the package info again, so this does three lookups; any digest
        // may be null while packageName never is.
        return mapOf(
            "md5" to getSignatureMD5(context),
            "sha1" to getSignatureSHA1(context),
            "sha256" to getSignatureSHA256(context),
            "packageName" to context.packageName
        )
    }
    
    /**
     * 验证签名是否匹配预期值
     * @param context 应用上下文
     * @param validSignatures 有效签名的MD5值列表（不区分大小写）
     * @return 签名是否匹配
     */
    fun isValidSignature(context: Context, validSignatures: List<String>): Boolean {
        val currentMD5 = getSignatureMD5(context)
        if (currentMD5 == null) {
            Log.w(TAG, "无法获取当前签名")
            return false
        }
        // A single matching entry is enough; an empty list always gives false.
        val isValid = validSignatures.any { it.equals(currentMD5, ignoreCase = true) }
        Log.d(TAG, "签名验证结果: $isValid, 当前签名: $currentMD5")
        return isValid
    }
    
    /**
     * 生成签名挑战码
     * @param context 应用上下文
     * @param secretKey 应用密钥
     * @return 挑战码（时间戳:哈希值）
     */
    fun generateSignatureToken(context: Context, secretKey: String): String? {
        return try {
            val signatureMD5 = getSignatureMD5(context) ?: return null
            val timestamp = System.currentTimeMillis()
            val packageName = context.packageName
            
            // 创建挑战码：签名MD5 + 时间戳 + 包名 + 密钥
            val rawToken = "$signatureMD5:$timestamp:$packageName:$secretKey"
            val messageDigest = MessageDigest.getInstance("SHA-256")
            // Kotlin's toByteArray encodes as UTF-8 by default.
            val hashBytes = messageDigest.digest(rawToken.toByteArray())
            val token = bytesToHex(hashBytes)
            
            "$timestamp:$token"
        } catch (e: Exception) {
            Log.e(TAG, "生成签名令牌失败", e)
            null
        }
    }
}
