/*
 * Gives the app a TLS server identity: one RSA key pair and a self-signed certificate, stored in a
 * PKCS12 file in the app's files directory. keyStore() loads that file when it exists; otherwise
 * it generates the key and certificate and writes the file, so the first call creates the identity
 * and later calls reuse it. getOrCreateSslContext and getCertificateExpiry both go through
 * keyStore(), so each call reads the file again.
 */
package com.telvovia.castreceiver.core.tls

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

import com.telvovia.castreceiver.CastReceiverApp

/** The Cast channel's TLS identity: a self-signed certificate valid for 10 years, kept in the app's files. */
object TlsCertificateHelper {

    private const val ALIAS = "cast"
    private val PASSWORD = "castreceiver".toCharArray()

    private val storeFile: File get() = File(CastReceiverApp.instance.filesDir, "cast_tls.p12")

    /**
     * Synchronized on the object, so two first calls cannot both generate a key pair. The second
     * caller waits, then finds the file the first one wrote and loads it.
     */
    @Synchronized
    private fun keyStore(): KeyStore {
        val ks = KeyStore.getInstance("PKCS12")
        if (storeFile.exists()) {
            storeFile.inputStream().use { ks.load(it, PASSWORD) }
            return ks
        }
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val name = X500Name("CN=Cast Receiver")
        // Subject and issuer are the same name, which makes the certificate self-signed. The
        // serial is a random non-negative number below 2^64. Validity starts one day in the past,
        // so a peer whose clock runs up to a day behind still accepts it, and ends 3650 days from
        // now.
        val holder = JcaX509v3CertificateBuilder(name, BigInteger(64, SecureRandom()), Date(now - TimeUnit.DAYS.toMillis(1)),
            Date(now + TimeUnit.DAYS.toMillis(3650)), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        // A KeyStore must be loaded before setKeyEntry; loading from null gives an empty store.
        ks.load(null, null)
        ks.setKeyEntry(ALIAS, keys.private, PASSWORD, arrayOf(cert))
        storeFile.outputStream().use { ks.store(it, PASSWORD) }
        return ks
    }

    fun getOrCreateSslContext(): SSLContext {
        // The private key is unlocked with the same PASSWORD it was stored under. Null trust
        // managers and random source leave those to SSLContext's defaults.
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(), PASSWORD) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** When the certificate stops being valid; null when it can't be read. */
    fun getCertificateExpiry(): Date? = (keyStore().getCertificate(ALIAS) as? X509Certificate)?.notAfter
}
