/*
 * Decrypts the credentials that the platform hands out. The key is PBKDF2 (HMAC-SHA256) of the
 * platform token, salted with the platform app key and the answer's challenge, over iterateNum
 * rounds; data is Base64 of a 12-byte IV followed by the AES-GCM ciphertext.
 */
package hik.common.os.encrypt

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object ConvergenceEncrypt {
    /**
     * Returns null when the data can't be decrypted with this key material.
     */
    @JvmStatic
    fun decryptData(appKey: String, challenge: String?, token: String, iterateNum: Int, data: String?): String? {
        return try {
            val spec = PBEKeySpec(token.toCharArray(), (appKey + challenge).toByteArray(), iterateNum, 256)
            val key = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
            val bytes = Base64.getDecoder().decode(data)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
