/*
 * Stand-in for the GM TLS provider's external key container (a device that holds the client's
 * keys). The real one is outside code that no registry serves; this one only hands the
 * container's client credentials to the stand-in TLSUtils as JSSE key managers.
 */
package cn.com.bouncycastle.tls.crypto.impl.external;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;

public interface ExternalCredentialedProvider {

    /**
     * The container's client credentials, presented in the TLS handshake.
     */
    KeyManager[] getKeyManagers() throws GeneralSecurityException;
}
