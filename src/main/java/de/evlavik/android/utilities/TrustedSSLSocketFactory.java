/*
 * Builds TLS client socket factories that accept a server only if its chain validates against one
 * X.509 certificate embedded below as PEM text. GetTrustManagerFactory parses that text, puts the
 * result into a fresh empty key store and initialises a trust manager factory from it.
 * GetSocketFactory feeds those trust managers into a new TLS context and hands back its socket
 * factory. No state is kept between calls, so each call parses the certificate again and builds
 * new objects.
 */
package de.evlavik.android.utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TrustedSSLSocketFactory
{
    /**
     * Passes null key managers, so no client certificate is offered, and null randomness, so the
     * context picks its default source.
     */
    public SSLSocketFactory GetSocketFactory() throws
            CertificateException,
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            KeyManagementException
    {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // The context must be initialised before getSocketFactory; an uninitialised context throws
        // IllegalStateException there.
        sslContext.init(
                null,
                GetTrustManagerFactory().getTrustManagers(),
                null);

        return sslContext.getSocketFactory();
    }

    /**
     * The trust managers it yields check chains only against the single embedded certificate, not
     * the platform's default roots.
     */
    public TrustManagerFactory GetTrustManagerFactory() throws
            CertificateException,
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            KeyManagementException
    {
        // Load the pinned certificate from an in-memory PEM string
        final CertificateFactory certificateFactory =
                CertificateFactory.getInstance("X.509");
        // The PEM text is plain ASCII, so getBytes() with the platform default charset gives the
        // same bytes on any device.
        final InputStream caInput = new ByteArrayInputStream((
"-----BEGIN CERTIFICATE-----\n" +
"MIIGsTCCBZmgAwIBAgIQDI54hUxaiOxrANSVpoeFeTANBgkqhkiG9w0BAQsFADBg\n" +
"MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
"d3cuZGlnaWNlcnQuY29tMR8wHQYDVQQDExZSYXBpZFNTTCBUTFMgUlNBIENBIEcx\n" +
"MB4XDTE4MDIxNTAwMDAwMFoXDTIwMDgyOTEyMDAwMFowGjEYMBYGA1UEAwwPKi5n\n" +
"dWVuc3RpZ2VyLmRlMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjBdS\n" +
"ZAcEQlB3uDDId+H4u6By3l2LKQrCmqgKJTODDg+HKWVY/PGsLiCADVJkmC6qWuzf\n" +
"k8nCDIfUh6RbY7ZHl+8wymDNDVldiXq4NYSEjGsOROckil4EhBxX5HQC48OwOKWS\n" +
"G+64FrXJL6YgGt/qh/gJY+rkk1LR0GYl7xQHNs+xUtTiILU3n2AJtLKhbhz3Cuk+\n" +
"Cw0rjA/LmjKWGr4zmTMYtBxmlnUdAFn29JKhrxKtHJphL12+MKvuILSBG0mCZNAf\n" +
"I/GfxMqAHsmN5zxJp7DG3/fhOoi1p/i/kgni5VGQSOB37ZuvRVh4rRmXeiSWTJWs\n" +
"ZRoqsisZqXrBAtjJ1wIDAQABo4IDqzCCA6cwHwYDVR0jBBgwFoAUDNtsgkkPSmcK\n" +
"uBTuesRIUojrVjgwHQYDVR0OBBYEFODWup+Xd7gj4Q3letI0WVlOm6QZMCkGA1Ud\n" +
"EQQiMCCCDyouZ3VlbnN0aWdlci5kZYINZ3VlbnN0aWdlci5kZTAOBgNVHQ8BAf8E\n" +
"BAMCBaAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMD8GA1UdHwQ4MDYw\n" +
"NKAyoDCGLmh0dHA6Ly9jZHAucmFwaWRzc2wuY29tL1JhcGlkU1NMVExTUlNBQ0FH\n" +
"MS5jcmwwTAYDVR0gBEUwQzA3BglghkgBhv1sAQIwKjAoBggrBgEFBQcCARYcaHR0\n" +
"cHM6Ly93d3cuZGlnaWNlcnQuY29tL0NQUzAIBgZngQwBAgEwdgYIKwYBBQUHAQEE\n" +
"ajBoMCYGCCsGAQUFBzABhhpodHRwOi8vc3RhdHVzLnJhcGlkc3NsLmNvbTA+Bggr\n" +
"BgEFBQcwAoYyaHR0cDovL2NhY2VydHMucmFwaWRzc2wuY29tL1JhcGlkU1NMVExT\n" +
"UlNBQ0FHMS5jcnQwCQYDVR0TBAIwADCCAfcGCisGAQQB1nkCBAIEggHnBIIB4wHh\n" +
"AHUApLkJkLQYWBSHuxOizGdwCjw1mAT5G9+443fNDsgN3BAAAAFhmWxnVAAABAMA\n" +
"RjBEAiBp27YwzQiV8NyDbRgTViCTCtQ+pP3JmVsYTqsEXIKDzwIgKZeyj2EKdKDr\n" +
"UoE4OpvM5I3tH/A7fSw2iZXnkH+dnXcAdwCHdb/nWXz4jEOZX73zbv9WjUdWNv9K\n" +
"tWDBtOr/XqCDDwAAAWGZbGfZAAAEAwBIMEYCIQC9aQXekw4CiYufhFfoYA6Uzmpi\n" +
"PvS1PzMniNhmekA0lgIhAIG/IyUhQEJJN/yZrPXabrvvBvcqhkh2+e+ZnCPK6r+f\n" +
"AHYAu9nfvB+KcbWTlCOXqpJ7RzhXlQqrUugakJZkNo4e0YUAAAFhmWxoKQAABAMA\n" +
"RzBFAiEAkHagwclOcWI2IkXctF4ACt4URZaUq6RCmV9OYE6LdmkCIFC+4c7axjfT\n" +
"j2jF+Zie8hjcAMgAIn3TfspeYby8An2jAHcAb1N2rDHwMRnYmQCkURX/dxUcEdkC\n" +
"wQApBo2yCJo32RMAAAFhmWxqAQAABAMASDBGAiEAifzdOdkVGtDoPw8xn2eBzAAA\n" +
"R0PEsjrY4+9ZTR6zgwMCIQC9cVhNwIOX4gPqwRIDB564Henm7Fs+NX8MkRvZEWFa\n" +
"uzANBgkqhkiG9w0BAQsFAAOCAQEAvfegMWdEZF2EQF2WHCLUjwUoZuvsRkmnz1GG\n" +
"rYLImFh7CZ1fFLZLz6ZErNSRikblvV7ib2uqDvBvoVp0qxlxEEP/UyTA8LOkXDdV\n" +
"z33w/IQ3F9nAC0fCW414Knn9ob5pCmBYrg3EnIPrxu1hvVCivdOUsQNatyplw4cl\n" +
"/gX9hjdGJWXXLRjTL5lyhC94GaUekY8A9XiUppnSWTn09e93fOFRqODT6H29BKbt\n" +
"IqSecxbDE4zlNIg9cwdTatxhe5cqnbN966a1AgVW5ELt04/OCv6rDiYv37F54GyI\n" +
"DrIyxRsRA0P5doqXVjTCSl07tbPTuOmzoo3qXy9DJR8b9zh83g==\n" +
"-----END CERTIFICATE-----\n" +
"").getBytes());
        // Declared final and assigned inside try, so if parsing throws, the finally block still
        // closes the stream and the CertificateException propagates.
        final Certificate certificate;
        try
        {
            certificate = certificateFactory.generateCertificate(caInput);
        }
        finally
        {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store; setCertificateEntry on a store that
        // was never loaded throws KeyStoreException.
        keyStore.load(null, null);
        // The store is new on each call and holds this one entry, so the alias cannot clash with
        // an existing one.
        keyStore.setCertificateEntry("ca", certificate);

        // Create a TrustManager that trusts the CAs in our KeyStore
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Initialising from this key store makes its entries the only trust anchors for the
        // returned managers.
        trustManagerFactory.init(keyStore);

        return trustManagerFactory;
    }
}
