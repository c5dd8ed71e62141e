/*
 * Trusts the server only by the SHA-256 fingerprint of its leaf certificate and rejects every
 * client certificate. Each check stores the lowercase hex fingerprint on the service, and the
 * check fails when a pinned fingerprint is given and differs.
 */
package app.normevik;

import com.normevik.mobile.CameraService;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
    public final CameraService service;
    public final String pinnedFingerprint;
    public PinnedTrustManager(CameraService service, String pinnedFingerprint) {
        this.service = service;
        this.pinnedFingerprint = pinnedFingerprint;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String type)
            throws CertificateException {
        throw new CertificateException("Cliente inválido");
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String type)
            throws CertificateException {
        if (chain == null || chain.length == 0)
            throw new CertificateException("Certificado ausente");
        // An expired or not-yet-valid leaf certificate fails here, before any fingerprint is
        // taken.
        chain[0].checkValidity();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            // The pin is stored before the comparison, so the service sees the new fingerprint
            // even when the check fails; with no pinned fingerprint, any leaf is accepted and its
            // fingerprint is recorded.
            service.pin = builder.toString();
            if (pinnedFingerprint != null && !pinnedFingerprint.equals(service.pin))
                throw new CertificateException(
                        "A identidade do computador mudou. Não reconecte sem revisar o pareamento.");
        } catch (GeneralSecurityException exception) {
            throw new CertificateException(exception);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
