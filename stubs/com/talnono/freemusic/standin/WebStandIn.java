/*
 * Stand-in for the remote web the app reads: the music sites (engine A's result and link pages,
 * engine B's two result pages and its link pages, the MP3 mirrors), the lyric server, engine B's
 * album image search and its images, the chart site, and the app-info server with its APK.
 * One HTTP server on 127.0.0.1 (a free port) set as MyApp.HTTP_CLIENT's proxy, so each request
 * line carries the site's absolute URL; the answer is built from host, path and query and from
 * the songs in stubs/catalog.txt.
 */
package com.talnono.freemusic.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpClient;

/**
 * Answers HTTP requests for the app's music search, link, MP3 mirror, album image, lyric, chart
 * and app-info hosts from one local server that the app's shared HttpClient uses as its proxy, so
 * each request carries an absolute URL and answer picks a page builder by host and path, filling
 * it from the songs read from stubs/catalog.txt. start reads the catalog and starts the server
 * only on its first call, but on every call it clears the taken-down hosts and sets the proxy
 * again. Requests to a host passed to setDown are closed with no response, and requests that match
 * no builder get a 404 page.
 */
public final class WebStandIn {
    /** Hosts of the sites: search engines 0 (engine A), 1 and 2 (engine B's parsers 1 and 2), as SEARCH_ENGINE numbers them. */
    public static final String ENGINE0 = "mp3.engine-a.example", ENGINE1 = "music.engine-b.example", ENGINE2 = "mp3.engine-c.example";
    /** MP3 mirrors dl0/dl1/dl2 + MIRROR (dl0 is dead), album images, lyric server, chart site, app-info server. */
    public static final String MIRROR = ".mp3-mirror.example", IMAGES = "img.engine-b.example", LYRICS = "cgi.music.soso.com",
            CHARTS = "charts.example", APP_INFO = "www.app-info.example";
    /** Pages of their own on the chart site for the four big charts. */
    static final String[] BIG_CHARTS = { "/billboard.html", "us", "/uk-singles.html", "uk", "/oricon.html", "ja",
            "/chinese-pop.html", "ch" };

    static final class Song {
        int id, seconds;
        String title, singer, album;
        List<String> charts;
        boolean deadMirror;
        List<String> lyric = new ArrayList<String>();
    }

    static final List<Song> SONGS = new ArrayList<Song>();
    static final List<String> CHART_CODES = new ArrayList<String>();
    static String appPackage, appVersion, admobId;
    static final Set<String> DOWN = Collections.synchronizedSet(new HashSet<String>());
    static int port;

    private WebStandIn() {
    }

    /**
     * Starts the server once (per class loader), brings every site back up and points
     * MyApp.HTTP_CLIENT at it as proxy. Returns the port.
     */
    public static synchronized int start() {
        try {
            DOWN.clear();
            if (port == 0) {
                System.setProperty("java.awt.headless", "true");
                readCatalog();
                final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange ex) {
                        serve(ex);
                    }
                });
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "web-stand-in");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                // Started from a daemon thread so the server's dispatcher thread is a daemon too.
                Thread starter = new Thread() {
                    public void run() {
                        server.start();
                    }
                };
                starter.setDaemon(true);
                starter.start();
                starter.join();
                port = server.getAddress().getPort();
            }
            Class<?> app = Class.forName("com.talnono.freemusic.MyApp", true, WebStandIn.class.getClassLoader());
            Field field = app.getDeclaredField("HTTP_CLIENT");
            field.setAccessible(true);
            ((HttpClient) field.get(null)).getHostConfiguration().setProxy("127.0.0.1", port);
            return port;
        } catch (Exception e) {
            throw new IllegalStateException("web stand-in failed to start", e);
        }
    }

    /** Takes a site (host name) down: its requests get the connection closed with no answer. */
    public static void setDown(String host) {
        DOWN.add(host);
    }

    static void readCatalog() throws Exception {
        File file = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/catalog.txt");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("charts:")) {
                    CHART_CODES.addAll(Arrays.asList(line.substring(7).trim().split("\\s+")));
                } else if (line.startsWith("app:")) {
                    String[] f = line.substring(4).trim().split("\\s+");
                    appPackage = f[0];
                    appVersion = f[1];
                    admobId = f[2];
                } else if (line.startsWith("song:")) {
                    String[] f = (line.substring(5) + " ").split("\\|");
                    Song s = new Song();
                    s.id = SONGS.size() + 1;
                    s.title = f[0].trim();
                    s.singer = f[1].trim();
                    s.album = f[2].trim();
                    s.seconds = Integer.parseInt(f[3].trim());
                    s.charts = Arrays.asList(f[4].trim().split("\\s+"));
                    s.deadMirror = f[5].contains("deadmirror");
                    SONGS.add(s);
                } else if (line.startsWith("[") && !SONGS.isEmpty()) {
                    SONGS.get(SONGS.size() - 1).lyric.add(line);
                }
            }
        } finally {
            in.close();
        }
    }

    static void serve(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            }
            if (DOWN.contains(host)) {
                ex.close(); // no status line: the client sees a dropped connection
                return;
            }
            Object[] reply = answer(host.toLowerCase(Locale.ROOT), uri.getRawPath(), uri.getRawQuery());
            int code = 200;
            if (reply == null) {
                code = 404;
                reply = page("text/html; charset=UTF-8", "UTF-8", "<html><body><h1>404 Not Found</h1></body></html>");
            }
            byte[] body = (byte[]) reply[1];
            ex.getResponseHeaders().set("Content-Type", (String) reply[0]);
            ex.sendResponseHeaders(code, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    /** Returns {content type, body} or null for 404. */
    static Object[] answer(String host, String path, String query) throws Exception {
        if (host.equals(ENGINE0) && path.equals("/music.so")) {
            return engine0(query);
        } else if (host.equals(ENGINE0) && path.matches("/link/\\d+\\.html")) {
            Song s = song(idOf(path));
            return s == null ? null : linkPage(s, "GBK", false);
        } else if (host.equals(ENGINE1) && path.equals("/q")) {
            Map<String, String> p = params(query, "GBK");
            if ("1".equals(p.get("t"))) {
                return engine1(p);
            } else if ("8".equals(p.get("t"))) {
                return imageSearch(p.get("w"));
            }
        } else if (host.equals(ENGINE2) && path.equals("/search")) {
            return engine2(params(query, "UTF-8"));
        } else if (host.equals(ENGINE2) && path.equals("/link")) {
            Map<String, String> p = params(query, "UTF-8");
            Song s = song(p.get("q"));
            return s == null || !digest(s).equals(p.get("d")) ? null : linkPage(s, "UTF-8", true);
        } else if (host.matches("dl[12]\\Q" + MIRROR + "\\E") && path.matches("/(song|clip)/\\d+\\.mp3")) {
            Song s = song(idOf(path));
            if (s != null) {
                byte[] mp3 = Mp3Maker.frames(frames(path.startsWith("/clip/") ? 30 : s.seconds));
                return new Object[] { "audio/mpeg", mp3 };
            }
        } else if (host.equals(IMAGES) && path.matches("/album/\\d+/\\d+\\.jpg")) {
            return albumImage(path.split("/"));
        } else if (host.equals(LYRICS) && path.equals("/fcgi-bin/fcg_download_lrc.q")) {
            return lyric(params(query, "GBK"));
        } else if (host.equals(CHARTS)) {
            return chart(path);
        } else if (host.equals(APP_INFO) && appPackage != null && path.startsWith("/pluto/" + appPackage + "/")) {
            return appInfo(path.substring(8 + appPackage.length()));
        }
        return null;
    }

    static Map<String, String> params(String query, String charset) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
                }
            }
        }
        return map;
    }

    /** The number before the extension of a path's last segment: "/song/12.mp3" gives "12". */
    static String idOf(String path) {
        return path.replaceAll(".*?(\\d+)\\.\\w+$", "$1");
    }

    static Song song(String id) {
        for (Song s : SONGS) {
            if (String.valueOf(s.id).equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Catalog songs whose title or singer holds the words, ignoring case. */
    static List<Song> search(String words) {
        List<Song> found = new ArrayList<Song>();
        String w = words == null ? "" : words.trim().toLowerCase(Locale.ROOT);
        for (Song s : SONGS) {
            if (w.length() > 0 && (s.title.toLowerCase(Locale.ROOT).contains(w) || s.singer.toLowerCase(Locale.ROOT).contains(w))) {
                found.add(s);
            }
        }
        return found;
    }

    static List<Song> slice(List<Song> all, int from, int count) {
        from = Math.max(0, from);
        return all.subList(Math.min(from, all.size()), Math.min(from + Math.max(0, count), all.size()));
    }

    static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return otherwise;
        }
    }

    static int frames(int seconds) {
        return (int) Math.ceil(seconds * 1000 / Mp3Maker.FRAME_MILLIS);
    }

    static String megabytes(Song s) {
        return String.format(Locale.US, "%.2fM", frames(s.seconds) * (double) Mp3Maker.FRAME_SIZE / 1048576);
    }

    static String time(Song s) {
        return String.format(Locale.US, "%d:%02d", s.seconds / 60, s.seconds % 60);
    }

    static String digest(Song s) {
        return Integer.toHexString((s.title + "|" + s.singer).hashCode());
    }

    static List<String> mirrors(Song s) {
        List<String> links = new ArrayList<String>();
        if (s.deadMirror) {
            links.add("http://dl0" + MIRROR + "/song/" + s.id + ".mp3");
        }
        links.add("http://dl1" + MIRROR + "/song/" + s.id + ".mp3");
        links.add("http://dl2" + MIRROR + "/song/" + s.id + ".mp3");
        return links;
    }

    static Object[] page(String type, String charset, String html) throws Exception {
        return new Object[] { type, html.getBytes(charset) };
    }

    static Object[] html(String charset, String title, CharSequence body) throws Exception {
        return page("text/html; charset=" + charset, charset, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset="
                + charset + "\"><title>" + title + "</title></head>\n<body>\n" + body + "</body></html>\n");
    }

    /** Engine 0 (engine A): GBK, five rows a page (page=N), rows tr id="musicmc_N". */
    static Object[] engine0(String query) throws Exception {
        Map<String, String> p = params(query, "GBK");
        int page = number(p.get("page"), 1), first = (page - 1) * 5;
        StringBuilder b = new StringBuilder("<table class=\"result\">\n<tr><th></th><th>Song</th><th>Singer</th><th>Album</th>"
                + "<th>Lyric</th><th>Format</th><th>Link</th><th>Time</th><th>Size</th></tr>\n");
        int n = first;
        for (Song s : slice(search(p.get("query")), first, 5)) {
            n++;
            b.append("<tr id=\"musicmc_").append(n).append("\"><td>").append(n).append("</td><td><a href=\"#\" target=\"_blank\">")
                    .append(s.title).append("</a></td><td><a href=\"#\">").append(s.singer).append("</a></td><td><a href=\"#\">")
                    .append(s.album).append("</a></td><td>lrc</td><td>mp3</td><td><a href=\"#\" onclick=\"return dl('/link/")
                    .append(s.id).append(".html','").append(n).append("');\">Download</a></td><td>").append(time(s))
                    .append("</td><td>").append(megabytes(s)).append("B</td></tr>\n");
        }
        return html("GBK", "Engine A", b.append("</table>\n"));
    }

    /** Engine 1 (engine B, parser 1): GBK, five rows a page (p=N), direct MP3 links in column 0. */
    static Object[] engine1(Map<String, String> p) throws Exception {
        int first = (number(p.get("p"), 1) - 1) * 5;
        StringBuilder b = new StringBuilder("<table>\n");
        for (Song s : slice(search(p.get("w")), first, 5)) {
            StringBuilder urls = new StringBuilder();
            for (String link : mirrors(s)) {
                urls.append(link).append(';');
            }
            b.append("<tr onmouseover=\"soso.ie6hover(this,1)\" onmouseout=\"soso.ie6hover(this,0)\"><td><input type=\"hidden\" value=\"")
                    .append(urls).append("\"/></td><td><a href=\"#\">").append(s.title).append("</a></td><td><a href=\"#\">")
                    .append(s.singer).append("</a></td><td><a href=\"#\">").append(s.album)
                    .append("</a></td><td>mp3</td><td>128K</td><td>").append(time(s))
                    .append("</td><td></td><td></td><td></td><td>").append(megabytes(s)).append("</td></tr>\n");
        }
        return html("GBK", "Engine B", b.append("</table>\n"));
    }

    /** Engine 2 (engine B, parser 2): UTF-8, rows start..start+len-1; column 5 names the link page's arguments. */
    static Object[] engine2(Map<String, String> p) throws Exception {
        int first = number(p.get("start"), 0), n = first;
        StringBuilder b = new StringBuilder("<table>\n");
        for (Song s : slice(search(p.get("q")), first, number(p.get("len"), 20))) {
            n++;
            b.append("<tr onmouseover=\"this.className='rowHover';\" onmouseout=\"this.className='';\"><td>").append(n);
            for (String text : new String[] { s.title, s.singer, s.album }) {
                b.append("</td><td><input type=\"checkbox\"/><span>&nbsp;</span><a href=\"#\">").append(text).append("</a>");
            }
            b.append("</td><td>mp3</td><td><a href=\"#\" onclick='return listen(\"").append(s.id).append("\",\"").append(digest(s))
                    .append("\",\"").append(n).append("\",\"").append(p.get("keyfrom")).append("\");'>Listen</a></td><td>128K</td><td>")
                    .append(time(s)).append("</td><td>").append(megabytes(s)).append("B</td></tr>\n");
        }
        return html("UTF-8", "Engine C", b.append("</table>\n"));
    }

    /**
     * A song's link page: its mirror MP3 links (the first repeated, plus a link home). Engine 2's
     * also carries a titled preview clip link, which is not a download link there.
     */
    static Object[] linkPage(Song s, String charset, boolean titledClip) throws Exception {
        StringBuilder b = new StringBuilder("<h1>").append(s.title).append(" - ").append(s.singer).append("</h1>\n");
        if (titledClip) {
            b.append("<a href=\"http://dl1" + MIRROR + "/clip/").append(s.id).append(".mp3\" title=\"Preview\">Preview</a>\n");
        }
        List<String> links = mirrors(s);
        links.add(links.get(0));
        for (int i = 0; i < links.size(); i++) {
            b.append("<p><a href=\"").append(links.get(i)).append("\">Link ").append(i + 1).append("</a></p>\n");
        }
        return html(charset, s.title, b.append("<a href=\"/\">Home</a>\n"));
    }

    /** Engine B's image search (t=8): the album cover of the song whose album and singer are in w. */
    static Object[] imageSearch(String w) throws Exception {
        String words = w == null ? "" : w.replace('_', ' ').toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder("<img src=\"http://" + IMAGES + "/logo.gif\"/>\n");
        for (Song s : SONGS) {
            if (words.contains(s.album.toLowerCase(Locale.ROOT)) && words.contains(s.singer.toLowerCase(Locale.ROOT))) {
                b.append("<div class=\"pic\"><img src=\"http://" + IMAGES + "/blank.gif\" init_src=\"http://" + IMAGES + "/album/90/")
                        .append(s.id).append(".jpg\" alt=\"").append(s.album).append("\"/></div>\n");
                break;
            }
        }
        return html("GBK", "Images", b);
    }

    /** /album/SIZE/ID.jpg: a SIZE x SIZE JPEG coloured from the album's name. */
    static Object[] albumImage(String[] parts) throws Exception {
        int size = number(parts[2], 0);
        Song s = song(idOf(parts[3]));
        if (s == null || size < 16 || size > 300) {
            return null;
        }
        int rgb = (s.album + s.singer).hashCode();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, rgb + ((x + y) * 0x010101 & 0x3f3f3f));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return new Object[] { "image/jpeg", out.toByteArray() };
    }

    /** The lyric server: LRC in GBK for an exact song and singer, 404 if it has none. */
    static Object[] lyric(Map<String, String> p) throws Exception {
        for (Song s : SONGS) {
            if (s.title.equalsIgnoreCase(p.get("song")) && s.singer.equalsIgnoreCase(p.get("singer")) && !s.lyric.isEmpty()) {
                StringBuilder b = new StringBuilder("[ti:" + s.title + "]\r\n[ar:" + s.singer + "]\r\n[al:" + s.album + "]\r\n");
                for (String line : s.lyric) {
                    b.append(line).append("\r\n");
                }
                return page("text/plain; charset=GBK", "GBK", b.toString());
            }
        }
        return null;
    }

    /** A chart page (UTF-8): tr class="chart_item" rows of rank, song and singer. */
    static Object[] chart(String path) throws Exception {
        String code = null;
        for (int i = 0; i < BIG_CHARTS.length; i += 2) {
            if (BIG_CHARTS[i].equals(path)) {
                code = BIG_CHARTS[i + 1];
            }
        }
        if (code == null && path.matches("/list/\\w+\\.html")) {
            code = path.substring(6, path.length() - 5);
            if (Arrays.asList(BIG_CHARTS).contains(code)) {
                code = null;
            }
        }
        if (code == null || !CHART_CODES.contains(code)) {
            return null;
        }
        StringBuilder b = new StringBuilder("<table class=\"chart\">\n<tr class=\"chart_head\"><th>No.</th><th>Song</th><th>Singer</th></tr>\n");
        int rank = 0;
        for (Song s : SONGS) {
            if (s.charts.contains(code)) {
                b.append("<tr class=\"chart_item\"><td>").append(++rank).append("</td><td><a href=\"#\">").append(s.title)
                        .append("</a></td><td>").append(s.singer).append("</td></tr>\n");
            }
        }
        return html("UTF-8", "Chart " + code, b.append("</table>\n"));
    }

    /** appinfo.html (GBK: update_url, app_version, admob_id) and the APK it names, an unsigned zip. */
    static Object[] appInfo(String file) throws Exception {
        String apk = appPackage + "-" + appVersion + ".apk";
        if (file.equals("appinfo.html")) {
            return html("GBK", "App info", "<div id=\"update_url\">http://" + APP_INFO + "/pluto/" + appPackage + "/" + apk
                    + "</div>\n<div id=\"app_version\">" + appVersion + "</div>\n<div id=\"admob_id\">" + admobId + "</div>\n");
        } else if (file.equals(apk)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + appPackage + "\" versionCode=\"" + appVersion + "\"/>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] code = new byte[4096];
            new Random(apk.hashCode()).nextBytes(code);
            zip.write(code);
            zip.close();
            return new Object[] { "application/vnd.android.package-archive", out.toByteArray() };
        }
        return null;
    }
}
