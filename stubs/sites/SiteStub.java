/*
 * Stub server: a small stand-in for the two sites that Piccut talks to and that can't be had
 * here, the share site share.piccut.example (rjgx.asp update check, mv/zx.asp list, the newer
 * apk) and the gallery site img.gallery.example (<category>/zx.asp lists, the group pictures
 * and their pieces). The app's addresses stay as written: the JVM's proxy settings
 * (http.proxyHost, http.proxyPort) send them here.
 *
 * Start: java stubs/sites/SiteStub.java [port]
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class SiteStub {
  /** The version of the newer apk on the share site; an older posted version gets its address. */
  public static final int NEWEST_VERSION = 2;
  static final String APK = "piccut_" + NEWEST_VERSION + ".apk";

  /** Picture groups per category, each one whole picture cut 2x4; "ql" holds none. */
  static final Map<String, List<String>> GROUPS = Map.of(
      "mv", List.of("mv/pic_1", "mv/pic_2"),
      "wm", List.of("wm/pic_3"),
      "ns", List.of("ns/pic_4"),
      "wz", List.of("wz/pic_5", "wz/pic_6"),
      "dm", List.of("dm/pic_7"),
      "ql", List.of());

  static final Pattern PIECE = Pattern.compile("(.+)_([12])_([1-4])");

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", SiteStub::handle);
    server.start();
    return server;
  }

  static void handle(HttpExchange ex) throws IOException {
    // an address found by the app's pattern keeps one trailing character
    String path = ex.getRequestURI().getPath().trim().substring(1);
    byte[] body = null;
    if (path.endsWith("rjgx.asp")) {
      String form = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
      Matcher m = Pattern.compile("version=(\\d+)").matcher(form);
      boolean older = !m.find() || Integer.parseInt(m.group(1)) < NEWEST_VERSION;
      body = (older ? "http://share.piccut.example/" + APK : "").getBytes("UTF-8");
    } else if (path.endsWith("/zx.asp")) {
      StringBuilder list = new StringBuilder();
      for (String group : GROUPS.getOrDefault(path.substring(0, path.length() - 7), List.of())) {
        list.append("http://img.gallery.example/").append(group).append(".png ");
      }
      body = list.toString().getBytes("UTF-8");
    } else if (path.equals(APK)) {
      body = apk();
    } else if (path.endsWith(".png")) {
      String name = path.substring(0, path.length() - 4);
      Matcher m = PIECE.matcher(name);
      if (isGroup(name)) {
        body = png(picture(name));
      } else if (m.matches() && isGroup(m.group(1))) {
        int row = Integer.parseInt(m.group(2)) - 1;
        int column = Integer.parseInt(m.group(3)) - 1;
        body = png(picture(m.group(1)).getSubimage(column * 100, row * 100, 100, 100));
      }
    }
    ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
    if (body != null) {
      ex.getResponseBody().write(body);
    }
    ex.close();
  }

  static boolean isGroup(String name) {
    return GROUPS.values().stream().anyMatch(groups -> groups.contains(name));
  }

  /** A group's whole picture, 400x200: eight cells of its own colours. */
  static BufferedImage picture(String group) {
    BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 400; x++) {
      for (int y = 0; y < 200; y++) {
        int cell = y / 100 * 4 + x / 100;
        img.setRGB(x, y, Color.HSBtoRGB((group.hashCode() % 90 + cell * 40) / 360f, 0.7f, 0.9f));
      }
    }
    return img;
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** A stand-in for the newer apk: an archive that names its version. */
  static byte[] apk() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      ZipEntry entry = new ZipEntry("versionCode");
      // a fixed time, so that every request gets the same bytes
      entry.setTime(0);
      zip.putNextEntry(entry);
      zip.write(String.valueOf(NEWEST_VERSION).getBytes("UTF-8"));
    }
    return out.toByteArray();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    start(port);
    System.out.println("Piccut sites stub on 127.0.0.1:" + port);
  }
}
