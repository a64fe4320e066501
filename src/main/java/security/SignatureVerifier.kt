package security

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks an issuer's signature: RSA with SHA-256 over the message, the key being the certificate's
 * public_key (Base64 of the X.509 DER). A key or signature that can't be read gives false.
 */
object SignatureVerifier {

    fun verify(message: ByteArray, signature: ByteArray, publicKey: String?): Boolean = try {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(message)
            verify(signature)
        }
    } catch (e: Exception) {
        false
    }
}
