package com.zalrizo.desktop.data

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Ed25519 signing and verification of the patch manifest. The manifest pins the
 * hashes of every jar, the cfg and the runtime, so its signature covers the whole patch.
 *
 * The public key is a Base64 X.509 SubjectPublicKeyInfo encoding.
 */
internal object PatchSig {
    const val PUBLIC_KEY = "MCowBQYDK2VwAyEAEgqyq5f/yvoSxAClCrT8doPr6SZEgG7zu6hWP+GvZWg="

    fun verify(data: ByteArray, sig: String, publicKey: String = PUBLIC_KEY): Boolean = runCatching {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        val s = Signature.getInstance("Ed25519")
        s.initVerify(key)
        s.update(data)
        // The signature text is trimmed first, so trailing newlines from a signature file do not
        // break Base64 decoding.
        s.verify(Base64.getDecoder().decode(sig.trim()))
    }.getOrDefault(false) // never throws: any parse/key/verify fault counts as an invalid signature

    /**
     * Unlike verify, signing lets key or algorithm errors propagate to the caller.
     */
    fun sign(data: ByteArray, key: PrivateKey): String {
        val s = Signature.getInstance("Ed25519")
        s.initSign(key)
        s.update(data)
        // Output is plain Base64, the same form verify decodes.
        return Base64.getEncoder().encodeToString(s.sign())
    }
}
