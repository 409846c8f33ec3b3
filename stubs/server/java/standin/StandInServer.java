// Stand-in for the shop server and the cloud service, used by tests and the start command.
// Not part of the app. This file: the program (main, start/stop) on the JDK's HTTP server.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One loopback server for both: POST /ClientCommand is the shop server (XML commands),
 * every other path the cloud service (JSON). State is seeded from the data file: the
 * standin.data system property, else stubs/server/data/shop.json found from the working
 * directory upwards. Point the app at {@link #getUrl()} with the fwyzl.server.url property.
 * <pre>
 * StandInServer server = StandInServer.start(0);   // a free port
 * System.setProperty("fwyzl.server.url", server.getUrl());
 * ...
 * server.stop();
 * </pre>
 */
public class StandInServer {
    public static final String PROP_DATA = "standin.data";
    private static final String DATA_PATH = "stubs/server/data/shop.json";

    private final HttpServer server;
    private final ExecutorService executor;
    private final ShopData data;
    private final ShopServer shop;
    private final CloudService cloud;
    private CloudState cloudState;

    private StandInServer(HttpServer server, ExecutorService executor, ShopData data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
        this.shop = new ShopServer(data);
        this.cloud = new CloudService(data);
        server.createContext("/ClientCommand", shop);
        server.createContext("/", cloud);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the default data file. */
    public static StandInServer start(int port) {
        return start(port, dataFile());
    }

    public static StandInServer start(int port, Path dataFile) {
        try {
            ShopData data = ShopData.load(dataFile);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            StandInServer standIn = new StandInServer(http, executor, data);
            PayCalls.register(standIn.getCloud(), dataFile.resolveSibling("pay.json"), standIn.getUrl());
            standIn.cloudState = CloudState.load(dataFile.resolveSibling("cloud.json"));
            CloudCalls.register(standIn.getCloud(), standIn.cloudState);
            http.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:41234 */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The live state; synchronize on it when reading or changing it from a test. */
    public ShopData getData() {
        return data;
    }

    public ShopServer getShop() {
        return shop;
    }

    public CloudService getCloud() {
        return cloud;
    }

    /** The cloud side's live state; synchronize on getData() when reading or changing it. */
    public CloudState getCloudState() {
        return cloudState;
    }

    static Path dataFile() {
        String prop = System.getProperty(PROP_DATA);
        if (prop != null && !prop.isEmpty()) {
            return Paths.get(prop);
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve(DATA_PATH);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("data file not found: set -D" + PROP_DATA + " or run from the project directory");
    }

    /** args: [port] [data file]; prints the URL and serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer standIn = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(standIn.getUrl());
        Thread.currentThread().join();
    }
}
