package to.typing.stubserver;

import java.lang.reflect.Field;

import to.typing.Config;

/**
 * Points the app's settings (to.typing.Config) at a running stand-in on 127.0.0.1: the chat
 * server (XmppHost, plain stream) and each outside address at its path on WebStandIn. It sets the
 * to.typing.* system properties, for classes that read Config later, and Config's fields, for a
 * Config that has already been read. Classes that copied a setting while loading (such as the
 * YouTube queries' authority) keep the address they saw first.
 */
public class StandInSettings {

    public static void pointAt(int webPort) {
        String base = "http://127.0.0.1:" + webPort;
        set("XmppHost", "127.0.0.1");
        set("ConfigMode", "disabled");
        set("FEDERATION_MAPPER_URL", base + "/fedmapper");
        set("VIDEO_ID_MAPPER_URL", base + "/fedmapper");
        set("REGISTER_URL", base + "/register");
        set("S3_ENDPOINT", base);
        set("S3_PROXY_URL", base);
        set("BING_SEARCH_URL", base + "/bing");
        set("YOUTUBE_FEED_URL", base + "/youtube");
        set("YOUTUBE_IMAGE_URL", base + "/static/youtube");
        set("ITUNES_URL", base + "/itunes");
        set("ARTIST_MAPPER_URL", base + "/mapper");
        set("URL_SHORTENER_URL", base + "/shorten");
        set("SMILEYS_URL", base + "/static");
        set("STICKERS_URL", base + "/static");
        set("DATASTORE_URL", base + "/static");
        set("STATIC_URL", base + "/static");
        set("REACHABILITY_URL", base + "/reachability");
        set("GEOLOCATION_URL", base + "/geo");
        set("STATIC_MAPS_URL", base + "/static/maps");
        // The socialauth stand-in's Graph API address, a system property only (not a Config setting).
        System.setProperty("to.typing.FACEBOOK_GRAPH_URL", base + "/graph");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(String name, String value) {
        System.setProperty("to.typing." + name, value);
        try {
            Field field = Config.class.getField(name);
            field.set(null, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), value) : value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Config has no setting " + name, e);
        }
    }
}
