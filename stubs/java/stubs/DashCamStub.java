// Stand-in for the dash cam at dashcam.example, used by the tests and the start command. It serves
// HTTP on 80, 8081 and 8082, the UDP live stream on 9090 (keep-alives on 9091) and FTP on 21, all
// on loopback. It answers from the request, its settings state and the files in <root>/sd.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DashCamStub {
    private static final String HOST = "127.0.0.1";
    /**
     * The stream stops when no keep-alive has come for this long (the app sends one every second).
     */
    private static final long KEEP_ALIVE_TIMEOUT_MS = 5000;
    /**
     * Datagram size the app receives; the header datagram holds 12 header bytes and 1012 data bytes.
     */
    private static final int DATAGRAM_SIZE = 1024;

    private final Path sd;
    private final Map<String, Object> defaults = initialSettings();
    private final Map<String, Object> settings = Collections.synchronizedMap(new LinkedHashMap<>(defaults));
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<HttpServer> httpServers = new ArrayList<>();
    private final AtomicReference<SocketAddress> streamClient = new AtomicReference<>();
    private volatile int streamChannel;
    private volatile long lastKeepAlive;
    private ExecutorService executor;
    private DatagramSocket streamSocket;
    private DatagramSocket keepAliveSocket;
    private FtpServer ftpServer;

    /**
     * @param root folder of the stand-in; its sd/ subfolder is the camera's SD card
     */
    public DashCamStub(File root) {
        sd = new File(root, "sd").toPath().toAbsolutePath().normalize();
        sd.toFile().mkdirs();
    }

    /**
     * Values of a new camera: the state at start, the default_settings answer and the factory reset.
     * Every key that DashCamClient.loadSettings reads.
     */
    private static Map<String, Object> initialSettings() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("exist_pincode", 0);
        map.put("activate_user", 1);
        map.put("mode", "normal");
        map.put("country", 1);
        map.put("language", 0);
        map.put("wifi_ap_ssid", "DashCam_0001");
        map.put("wifi_ap_password", "Dashcam123");
        map.put("wifi_ap_band", 0);
        map.put("rec_driving_mode", 0);
        map.put("rec_parking_mode", 1);
        map.put("rec_cam_channel", 1);
        map.put("rec_gsensor_lv_driving", 3);
        map.put("rec_gsensor_lv_parking", 3);
        map.put("rec_radar_lv", 1);
        map.put("dp_audio_rec", 1);
        map.put("dp_data_rec", 1);
        map.put("position_system", 1);
        map.put("security_led", 1);
        map.put("btn_led_dimming", 0);
        map.put("speaker_volume", 3);
        map.put("ovl_date_time", 1);
        map.put("ovl_position", 1);
        map.put("ovl_speed_unit", 1);
        map.put("hw_version", "1.00");
        map.put("fw_version", "1.05");
        map.put("micom_version", "1.03");
        map.put("radar_front_version", "1.00");
        map.put("radar_rear_version", "1.00");
        map.put("bootloader_version", "1.00");
        map.put("gsensor_evt_count", 0);
        map.put("radar_evt_count", 0);
        return map;
    }

    /**
     * The live settings state; tests may read and change it.
     */
    public Map<String, Object> settings() {
        return settings;
    }

    /**
     * Commands received, in order: "/req-cmd.cgi?photo_shot" (path and Params header, as sent),
     * "/?cmd=cmd_disconnect_socket" (8081), "/req-set.cgi?lang=..." (8082), and the UDP texts
     * ("live=0", "cmd=udp_keep_alive").
     */
    public List<String> commands() {
        return commands;
    }

    /**
     * Starts all servers.
     */
    public void start() throws IOException {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "dashcam-stub");
            thread.setDaemon(true);
            return thread;
        });
        startHttp(80, this::handleCamera);
        startHttp(8081, this::handleGet);
        startHttp(8082, this::handleGet);
        streamSocket = new DatagramSocket(new InetSocketAddress(HOST, 9090));
        keepAliveSocket = new DatagramSocket(new InetSocketAddress(HOST, 9091));
        executor.execute(this::receiveStreamRequests);
        executor.execute(this::receiveKeepAlives);
        executor.execute(this::stream);
        try {
            ftpServer = createFtpServer();
            ftpServer.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    /**
     * Stops all servers.
     */
    public void stop() {
        for (HttpServer server : httpServers) {
            server.stop(0);
        }
        httpServers.clear();
        if (streamSocket != null) {
            streamSocket.close();
        }
        if (keepAliveSocket != null) {
            keepAliveSocket.close();
        }
        if (ftpServer != null) {
            ftpServer.stop();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void startHttp(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", handler);
        server.setExecutor(executor);
        server.start();
        httpServers.add(server);
    }

    /**
     * Port 80: the three cgi paths with the command in the "Params" header ("?" + query), and the
     * SD card's files under /sd/.
     */
    private void handleCamera(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/sd/")) {
            serveFile(exchange, path.substring("/sd/".length()));
            return;
        }
        String params = exchange.getRequestHeaders().getFirst("Params");
        commands.add(path + (params == null ? "" : params));
        String query = params == null ? "" : params.startsWith("?") ? params.substring(1) : params;
        switch (path) {
            case "/req-cmd.cgi":
                send(exchange, 200, command(query));
                break;
            case "/req-get.cgi":
                send(exchange, 200, query(query, exchange.getRequestHeaders().getFirst("Host")));
                break;
            case "/req-set.cgi":
                send(exchange, 200, set(query));
                break;
            default:
                send(exchange, 404, "Failed");
        }
    }

    /**
     * Ports 8081 (cmd_disconnect_socket ends the live stream) and 8082 (time sync): GET with the
     * parameters in the URL.
     */
    private void handleGet(HttpExchange exchange) throws IOException {
        commands.add(exchange.getRequestURI().toString());
        if ("cmd=cmd_disconnect_socket".equals(exchange.getRequestURI().getRawQuery())) {
            streamClient.set(null);
        }
        send(exchange, 200, "OK");
    }

    private String command(String query) throws IOException {
        switch (query.split("=", 2)[0]) {
            case "save_report":
                writeReport();
                return "OK";
            case "factory_setting":
                synchronized (settings) {
                    settings.clear();
                    settings.putAll(defaults);
                }
                return "OK";
            case "sdcard_format":
                try (Stream<Path> files = Files.walk(sd)) {
                    for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                        if (!file.equals(sd)) {
                            Files.delete(file);
                        }
                    }
                }
                return "OK";
            case "start_recording":
            case "stop_recording":
            case "apply_wifi_param":
            case "event_trigger":
            case "photo_shot":
            case "hold_wifi_timeout":
            case "resume_wifi_timeout":
            case "view_rec_player":
            case "ready_stop_fw_update":
            case "save_setting_param":
                return "OK";
            default:
                return "Failed";
        }
    }

    private String query(String query, String host) throws IOException {
        if (query.startsWith("filelist=")) {
            return fileList(URLDecoder.decode(query.substring("filelist=".length()), StandardCharsets.UTF_8), host);
        }
        if (query.equals("settings")) {
            return toJson(settings);
        }
        if (query.equals("default_settings")) {
            return toJson(defaults);
        }
        Object value = settings.get(query);
        return value == null ? "Failed" : String.valueOf(value);
    }

    /**
     * Sets each key=value pair in the state; numbers stay numbers. The first-setup password
     * (stage1_new_wifi_password) becomes the Wi-Fi password and ends setup mode ("open").
     */
    private String set(String query) {
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            boolean stage1 = keyValue[0].equals("stage1_new_wifi_password");
            String key = stage1 ? "wifi_ap_password" : keyValue[0];
            Object old = settings.get(key);
            if (old == null || keyValue.length < 2) {
                return "Failed";
            }
            String value = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
            try {
                settings.put(key, old instanceof Integer ? Integer.valueOf(value) : value);
            } catch (NumberFormatException e) {
                return "Failed";
            }
            if (stage1) {
                settings.replace("mode", "open", "normal");
            }
        }
        return "OK";
    }

    /**
     * Files of one category as the gallery parses them. Videos are names containing "MP4"; those
     * in the PARKING folder are "Parking", the others "Driving". "Image" lists the .jpg files.
     */
    private String fileList(String category, String host) throws IOException {
        StringBuilder builder = new StringBuilder("[");
        for (Path file : files()) {
            String relative = sd.relativize(file).toString().replace(File.separatorChar, '/');
            String name = file.getFileName().toString();
            boolean video = name.toUpperCase().contains("MP4");
            String recMode = relative.toUpperCase().startsWith("PARKING/") ? "Parking" : "Driving";
            boolean listed = video ? category.equals("ListAll") || category.equals(recMode)
                    : category.equals("Image") && name.toLowerCase().endsWith(".jpg");
            if (!listed) {
                continue;
            }
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append("{\"fileUrl\":").append(quote("http://" + host + "/sd/" + relative))
                    .append(",\"fileName\":").append(quote(name));
            if (video) {
                builder.append(",\"recMode\":").append(quote(recMode));
            }
            builder.append('}');
        }
        return builder.append(']').toString();
    }

    private List<Path> files() throws IOException {
        try (Stream<Path> files = Files.walk(sd)) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * GET or HEAD of a file on the SD card; 404 when it is missing.
     */
    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        Path file = sd.resolve(relative.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(sd) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found");
            return;
        }
        long size = Files.size(file);
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /**
     * The four files the app fetches after save_report, written to the SD card's root: the
     * command log, the settings, the versions and the card's contents.
     */
    private void writeReport() throws IOException {
        List<String> setup = new ArrayList<>();
        List<String> versions = new ArrayList<>();
        synchronized (settings) {
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                setup.add(entry.getKey() + "=" + entry.getValue());
                if (entry.getKey().endsWith("_version")) {
                    versions.add(entry.getKey() + "=" + entry.getValue());
                }
            }
        }
        List<String> contents = new ArrayList<>();
        for (Path file : files()) {
            contents.add(sd.relativize(file) + " " + Files.size(file));
        }
        Files.write(sd.resolve("Report.txt"), commands);
        Files.write(sd.resolve("setup.cfg"), setup);
        Files.write(sd.resolve("system_info1.txt"), versions);
        Files.write(sd.resolve("system_info2.txt"), contents);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String toJson(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder("{");
        synchronized (map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (builder.length() > 1) {
                    builder.append(',');
                }
                Object value = entry.getValue();
                builder.append(quote(entry.getKey())).append(':')
                        .append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
            }
        }
        return builder.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.append('"').toString();
    }

    /**
     * UDP 9090: "live=0" (front) or "live=1" (rear) starts the stream to the sender's address and
     * port.
     */
    private void receiveStreamRequests() {
        byte[] buffer = new byte[64];
        while (!streamSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                streamSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
            commands.add(text);
            if (text.startsWith("live=")) {
                streamChannel = text.equals("live=1") ? 1 : 0;
                lastKeepAlive = System.currentTimeMillis();
                streamClient.set(packet.getSocketAddress());
            }
        }
    }

    /**
     * UDP 9091: any datagram ("cmd=udp_keep_alive") keeps the stream going.
     */
    private void receiveKeepAlives() {
        byte[] buffer = new byte[64];
        while (!keepAliveSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                keepAliveSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            lastKeepAlive = System.currentTimeMillis();
            commands.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim());
        }
    }

    /**
     * Sends about ten frames a second, in turn from the SD card's JPEG files: rear photos (names
     * with "R.") on channel 1, the others on channel 0.
     */
    private void stream() {
        int next = 0;
        while (!streamSocket.isClosed()) {
            try {
                SocketAddress client = streamClient.get();
                if (client != null && System.currentTimeMillis() - lastKeepAlive > KEEP_ALIVE_TIMEOUT_MS) {
                    streamClient.compareAndSet(client, null);
                } else if (client != null) {
                    boolean rear = streamChannel == 1;
                    List<Path> frames = files().stream()
                            .filter(file -> file.getFileName().toString().toLowerCase().endsWith(".jpg"))
                            .filter(file -> file.getFileName().toString().contains("R.") == rear)
                            .collect(Collectors.toList());
                    if (!frames.isEmpty()) {
                        sendFrame(Files.readAllBytes(frames.get(next++ % frames.size())), client);
                    }
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // a file vanished or the client is gone; the next round tries again
            }
        }
    }

    /**
     * One frame: a header datagram ("--jpeg--", the length as little-endian int32, the first data
     * bytes), then the rest in datagrams of 1024 bytes.
     */
    private void sendFrame(byte[] jpeg, SocketAddress client) throws IOException, InterruptedException {
        int first = Math.min(DATAGRAM_SIZE - 12, jpeg.length);
        ByteBuffer header = ByteBuffer.allocate(12 + first).order(ByteOrder.LITTLE_ENDIAN);
        header.put("--jpeg--".getBytes(StandardCharsets.US_ASCII)).putInt(jpeg.length).put(jpeg, 0, first);
        streamSocket.send(new DatagramPacket(header.array(), header.capacity(), client));
        for (int offset = first, count = 1; offset < jpeg.length; offset += DATAGRAM_SIZE, count++) {
            streamSocket.send(new DatagramPacket(jpeg, offset, Math.min(DATAGRAM_SIZE, jpeg.length - offset), client));
            if (count % 4 == 0) {
                // lets the receiver keep up on loopback
                Thread.sleep(1);
            }
        }
    }

    /**
     * FTP on 21 for the firmware upload: user guest/guest, the SD card as its writable root.
     */
    private FtpServer createFtpServer() throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("guest");
        user.setPassword("guest");
        user.setHomeDirectory(sd.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        return factory.createServer();
    }

    /**
     * Runs the stand-in on a folder (default target/dashcam) until the process ends.
     */
    public static void main(String[] args) throws Exception {
        DashCamStub stub = new DashCamStub(new File(args.length > 0 ? args[0] : "target/dashcam"));
        stub.start();
        System.out.println("dash cam stand-in serving " + stub.sd);
        Thread.currentThread().join();
    }
}
