/*
 * Stand-in for the organisers' news server (modules/api/newapi.php and images/message/), which
 * cannot be had here. A small HTTPS server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that
 * answers the commands CommonUtilities names from a plain data file (messages; users with
 * password, card code, expiry and discount; payments), images from the folder images/ beside it,
 * and keeps what the app sends: device tokens, answers and new users.
 * Its certificate, for newsserver.example, is in newsserver.p12 beside the data file (password
 * newsserver); a client trusts it through javax.net.ssl.trustStore.
 * The app's addresses stay as written: point the JVM's https.proxyHost/https.proxyPort at the port
 * that start returns, where CONNECT requests are joined to the HTTPS server.
 * Alone: java -cp target/classes newsserver.NewsServer stubs/newsserver/sample.txt [port]
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NewsServer implements HttpHandler {
    /** rid, type, time, image, facebook link, button, text */
    public final List<String[]> messages = new ArrayList<>();
    /** user name to password, card code, expiry, discount (and e-mail, for those registered here) */
    public final Map<String, String[]> users = new LinkedHashMap<>();
    /** card code, date, value */
    public final List<String[]> payments = new ArrayList<>();
    public final Set<String> tokens = new LinkedHashSet<>();
    /** token, message rid, answer */
    public final List<String[]> answers = new ArrayList<>();
    private final File dir;
    private HttpsServer server;
    private ServerSocket proxy;

    public NewsServer(File data) throws IOException {
        dir = data.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", 8);
            if (f[0].equals("message")) messages.add(Arrays.copyOfRange(f, 1, 8));
            else if (f[0].equals("user")) users.put(f[1], Arrays.copyOfRange(f, 2, 6));
            else if (f[0].equals("payment")) payments.add(Arrays.copyOfRange(f, 1, 4));
        }
    }

    /** Listens on 127.0.0.1 for CONNECT (port 0: a free one) and returns that port. */
    public int start(int port) throws Exception {
        char[] password = "newsserver".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(dir, "newsserver.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
        proxy = new ServerSocket(port, 50, server.getAddress().getAddress());
        new Thread(this::tunnel).start();
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Answers each CONNECT as a proxy would and joins the connection to the HTTPS server. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Socket https = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
                InputStream in = client.getInputStream();
                for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0; )
                    ends = b == '\r' || b == '\n' ? ends + 1 : 0;
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                InputStream back = https.getInputStream();
                new Thread(() -> copy(in, https)).start();
                new Thread(() -> copy(back, client)).start();
            } catch (IOException closed) {
            }
        }
    }

    /** Copies until either side closes, then closes the other. */
    private static void copy(InputStream in, Socket to) {
        try (Socket s = to) {
            in.transferTo(s.getOutputStream());
        } catch (IOException closed) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new NewsServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("News server stand-in on 127.0.0.1:" + port);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        String type = "application/json";
        byte[] body = null;
        if (path.startsWith("/images/message/")) {
            File f = new File(dir, "images/" + new File(path).getName());
            if (f.isFile()) body = Files.readAllBytes(f.toPath());
            type = "image/jpeg";
        } else if (path.endsWith("/newapi.php")) {
            if ("GENERATE_CLUBCARD".equals(p.get("cmd"))) {
                if (user(p.get("token")) != null) body = card(p.get("token"));
                type = "image/png";
            } else {
                String reply = reply(p);
                if (reply != null) body = reply.getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    private String reply(Map<String, String> p) {
        String cmd = String.valueOf(p.get("cmd"));
        String token = p.get("token");
        switch (cmd) {
            case "LASTPUSH": {
                List<String> list = new ArrayList<>();
                for (String[] m : messages)
                    if (Integer.parseInt(m[0]) > Integer.parseInt(p.get("id")))
                        list.add("{\"tp\":" + m[1] + ",\"msg\":" + q(m[6]) + ",\"rid\":" + m[0] + ",\"img\":" + q(m[3])
                                + ",\"fb\":" + q(m[4]) + ",\"btn\":" + q(m[5]) + ",\"time\":" + m[2] + "}");
                return list.isEmpty() ? "[]" : "{\"data\":[" + String.join(",", list) + "]}";
            }
            case "MESSAGE":
                for (String[] m : messages)
                    if (m[0].equals(p.get("id")))
                        return "{\"data\":{\"error\":0,\"msg\":" + q(m[6]) + ",\"tp\":" + m[1] + ",\"img\":" + q(m[3])
                                + ",\"fb\":" + q(m[4]) + ",\"btn\":" + q(m[5]) + ",\"tm\":" + m[2] + "}}";
                return "{\"data\":{\"error\":1}}";
            case "ANSWER":
                answers.add(new String[] { token, p.get("message"), p.get("answer") });
                return "{\"data\":{\"error\":0}}";
            case "REG_ANDROID":
                tokens.add(token);
                return "{\"data\":{\"error\":0}}";
            case "CLUBCARD_USER": {
                String[] u = users.get(p.get("user"));
                if (u == null) return "{\"data\":{\"error\":1}}";
                if (!u[0].equals(p.get("pass"))) return "{\"data\":{\"error\":2}}";
                return "{\"data\":{\"error\":0,\"token\":" + q(u[1]) + ",\"expire\":" + u[2] + "}}";
            }
            case "CLUBCARD_EXPIRE": {
                String[] u = users.get(user(token));
                if (u == null) return "{\"data\":{\"error\":1}}";
                return "{\"data\":{\"error\":0,\"token\":" + q(u[1]) + ",\"expire\":" + u[2] + "}}";
            }
            case "CLUBCARD_REG": {
                String name = p.get("user");
                if (users.containsKey(name)) return "{\"data\":{\"error\":1,\"msg\":\"This user name is taken.\"}}";
                String code = String.format("BP%04d", users.size() + 1);
                long expire = System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
                users.put(name, new String[] { p.get("pass"), code, String.valueOf(expire), "0", p.get("email") });
                return "{\"data\":{\"error\":0,\"token\":" + q(code) + "}}";
            }
            case "CARD_TRANSACTION": {
                List<String> list = new ArrayList<>();
                for (String[] pay : payments)
                    if (pay[0].equals(token))
                        list.add("{\"pay_date\":" + q(pay[1]) + ",\"pay_value\":" + pay[2] + "}");
                String[] u = users.get(user(token));
                return "{\"data\":[" + String.join(",", list) + "],\"ac\":{\"ac_discount\":" + (u == null ? 0 : u[3]) + "}}";
            }
            default:
                return null;
        }
    }

    /** The name of the user whose card code this is, or null. */
    private String user(String code) {
        for (Map.Entry<String, String[]> e : users.entrySet())
            if (e.getValue()[1].equals(code)) return e.getKey();
        return null;
    }

    /** The card's code drawn as bars, eight a character: a wide bar for a 1 bit, a narrow one for a 0. */
    private static byte[] card(String code) throws IOException {
        BufferedImage img = new BufferedImage(40 + code.length() * 48, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                img.setRGB(x, y, 0xffffff);
        int x = 20;
        for (char c : code.toCharArray())
            for (int bit = 7; bit >= 0; bit--) {
                int w = ((c >> bit) & 1) == 1 ? 4 : 2;
                for (int i = 0; i < w; i++, x++)
                    for (int y = 20; y < 100; y++)
                        img.setRGB(x, y, 0);
                x += 2;
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null && !query.isEmpty())
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        return p;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
