package to.typing.stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Storage credentials (namespace st): a new key pair per request, registered with the S3 store of
 * the joined WebStandIn so that uploads signed with it are accepted. TTL one hour; bucket "media",
 * upload prefix "uploads", log prefix "logs", crash prefix "crashes".
 */
public class StorageTokenIq implements IqHandler {

    static final long TTL = 3600;
    private final ChatServer server;

    public StorageTokenIq(ChatServer server) {
        this.server = server;
    }

    public Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw new IqError(401, "auth", "not-authorized");
        }
        if (server.web() == null) {
            throw new IqError(503, "cancel", "service-unavailable");
        }
        String key = "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18).toUpperCase();
        String secret = UUID.randomUUID().toString() + UUID.randomUUID().toString();
        server.web().addCredentials(key, secret);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Node("query", "st").add(new Node("a", "st").text(key)).add(new Node("s", "st").text(secret))
                .add(new Node("t", "st").text(UUID.randomUUID().toString()))
                .add(new Node("e", "st").text(format.format(new Date(System.currentTimeMillis() + TTL * 1000))))
                .add(new Node("T", "st").text(Long.toString(TTL))).add(new Node("b", "st").text("media"))
                .add(new Node("f", "st").text("uploads")).add(new Node("l", "st").text("logs"))
                .add(new Node("c", "st").text("crashes"));
    }
}
