package de.measite.smack;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Stand-in for aSmack's de.measite.smack.Sasl, which carried a copy of javax.security.sasl for
 * Android. Here the platform's own javax.security.sasl.Sasl does the work.
 */
public class Sasl {

    public static SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
            String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        return javax.security.sasl.Sasl.createSaslClient(mechanisms, authorizationId, protocol, serverName,
                props, cbh);
    }
}
