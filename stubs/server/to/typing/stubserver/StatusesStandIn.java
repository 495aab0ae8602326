package to.typing.stubserver;

/** Registers the IQs of statuses, memories, favourites and storage credentials (svq … st). */
public class StatusesStandIn {

    public static void register(ChatServer server) {
        new StatusIqs().register(server);
        server.addIqHandler("mem", new MemoriesIq());
        server.addIqHandler("st", new StorageTokenIq(server));
        new FavouritesIqs(server, false).register();
        new FavouritesIqs(server, true).register();
    }
}
