package to.typing.stubserver;

/**
 * Answers the IQs of one namespace (the namespace of the IQ's child element). Register one with
 * ChatServer.addIqHandler.
 */
public interface IqHandler {

    /**
     * @param session the asking session (its jid is null on a stream without login)
     * @param iq the get or set IQ as it came
     * @return the result IQ's child element; the server wraps it in the result IQ
     * @throws IqError to answer with an error of that code instead
     */
    Node handle(Session session, Node iq) throws IqError;

    /** An IQ answered with an error: code, type (cancel, modify, auth…) and condition. */
    class IqError extends Exception {
        public final int code;
        public final String type;
        public final String condition;

        public IqError(int code, String type, String condition) {
            super(condition);
            this.code = code;
            this.type = type;
            this.condition = condition;
        }
    }
}
