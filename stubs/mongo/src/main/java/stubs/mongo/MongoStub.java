package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the MongoDB server: binds mongo-java-server, an in-memory server of
 * MongoDB's wire protocol, on 127.0.0.1 (port from the first argument, default 27017).
 * Nothing is kept when it stops.
 */
public class MongoStub {

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("Mongo stand-in listening on 127.0.0.1:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    }
}
