// Stand-in for the release API that AppUpdate.check() asks, which can't be reached here.
// Run: java stubs/ReleaseServer.java PORT DIR. Each folder DIR/<tag> is a release, its files the
// assets (a file <name>.label holds the label of <name>):
//   GET /repos/<owner>/<repo>/releases/tags/<tag>  the release as JSON, 404 when there is none
//   GET /download/<tag>/<name>                     the asset's bytes
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ReleaseServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", x -> {
            String[] p = x.getRequestMethod().equals("GET") ? x.getRequestURI().getPath().split("/") : new String[0];
            byte[] body = null;
            // The owner and repo parts of the path are never checked, so any repository serves the
            // same releases from DIR, unlike the real release API, which looks releases up per
            // repository.
            if (p.length == 7 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("tags")
                    && new File(dir, p[6]).isDirectory()) {
                StringBuilder json = new StringBuilder("{\"tag_name\":" + quote(p[6]) + ",\"assets\":[");
                for (File f : new File(dir, p[6]).listFiles()) {
                    if (!f.isFile() || f.getName().endsWith(".label")) continue;
                    File label = new File(f.getPath() + ".label");
                    if (json.charAt(json.length() - 1) == '}') json.append(',');
                    json.append("{\"name\":").append(quote(f.getName()))
                        .append(",\"size\":").append(f.length())
                        .append(",\"label\":").append(quote(label.isFile() ? Files.readString(label.toPath()).trim() : ""))
                        .append(",\"browser_download_url\":")
                        .append(quote("http://localhost:" + port + "/download/" + p[6] + "/" + f.getName())).append('}');
                }
                body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            } else if (p.length == 4 && p[1].equals("download") && new File(dir, p[2] + "/" + p[3]).isFile()) {
                body = Files.readAllBytes(new File(dir, p[2] + "/" + p[3]).toPath());
            }
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        System.out.println("release API on http://localhost:" + port + "/, releases from " + dir);
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) q.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
        return q.append('"').toString();
    }
}
