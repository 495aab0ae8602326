/*
 * Registers or recovers an account over a connection that has not logged in, by sending one IQ set
 * whose attributes hold either the phone fields (country, phone, code) or fbid and fbtoken, each
 * with a recover flag of "1" or "0". The shared register step waits for the reply with the
 * request's packet id and builds an Account from the returned username, password and optional
 * domain. A missing reply or an error reply becomes an XMPPException.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;

import to.typing.federation.Account;

/**
 * Creates and recovers accounts (the fork's AccountManager). Over a stream without login it sends
 * a jabber:iq:register set with the phone's country, number and SMS code (or the Facebook id and
 * token) and reads the account's username and password from the answer. An error answer throws
 * with the server's XMPPError (406: too many attempts).
 */
public class AccountManager {

    private final Connection connection;
    private boolean accountCreationSupported = true;

    public AccountManager(Connection connection) {
        this.connection = connection;
    }

    void setSupportsAccountCreation(boolean accountCreationSupported) {
        this.accountCreationSupported = accountCreationSupported;
    }

    public boolean supportsAccountCreation() {
        return accountCreationSupported;
    }

    public Collection<String> getAccountAttributes() {
        // Fixed list of the attribute keys that the register methods put into requests; the
        // returned list cannot be modified.
        return Collections.unmodifiableList(java.util.Arrays.asList("country", "phone", "code", "fbid", "fbtoken", "recover"));
    }

    public Account createAccount(String countryIso3166, String phoneNumber, String activationCode) throws XMPPException {
        return phoneAccount(countryIso3166, phoneNumber, activationCode, false);
    }

    public Account recoverAccount(String countryIso3166, String phoneNumber, String activationCode) throws XMPPException {
        return phoneAccount(countryIso3166, phoneNumber, activationCode, true);
    }

    public Account createOrRecoverFBAccount(String fbId, String fbToken, Boolean recover) throws XMPPException {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("fbid", fbId);
        fields.put("fbtoken", fbToken);
        // Only Boolean.TRUE gives "1"; null and false both send "0", so a null recover asks for a
        // new account.
        fields.put("recover", Boolean.TRUE.equals(recover) ? "1" : "0");
        return register(fields);
    }

    private Account phoneAccount(String country, String phone, String code, boolean recover) throws XMPPException {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("country", country);
        fields.put("phone", phone);
        fields.put("code", code);
        fields.put("recover", recover ? "1" : "0");
        Account account = register(fields);
        // The server's answer carries no country, so the one from the request is copied onto the
        // returned account.
        account.countryIso3166 = country;
        return account;
    }

    private Account register(Map<String, String> fields) throws XMPPException {
        Registration request = new Registration();
        request.setType(IQ.Type.SET);
        request.setTo(connection.getServiceName());
        request.setAttributes(fields);
        // The collector exists before the request is sent, so a fast reply with the same packet id
        // cannot arrive unseen.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        // Blocks for up to the configured reply timeout; null means no matching reply came in that
        // time.
        IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelled before the reply is checked, so the collector is released on the error paths
        // as well.
        collector.cancel();
        if (response == null) {
            throw new XMPPException("No response from server.");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
        Map<String, String> answer = ((Registration) response).getAttributes();
        Account account = new Account();
        account.username = answer.get("username");
        account.password = answer.get("password");
        // Uses the domain from the answer when there is one, else the connection's service name.
        account.service_name = answer.containsKey("domain") ? answer.get("domain") : connection.getServiceName();
        return account;
    }
}
