package jukeboxserver;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the jukebox server that the app talks to: plain text files and CGI scripts over
 * HTTP, and the hosts' music lists uploaded by FTP, all on the files of one data folder. The HTTP
 * side is a small socket server, since the app's URLs reach it unencoded (raw spaces, '|' and
 * UTF-8 bytes in the request line); the FTP side is Apache FtpServer rooted at the same folder.
 */
public class JukeboxServer {
    private static final String SEPARATOR = " --";

    private final Path data;
    private final ServerSocket httpSocket;
    private final FtpServer ftpServer;
    private final Thread acceptor;

    /** Starts both sides on the ports of httpLocation and ftpLocation (the app's strings). */
    public JukeboxServer(File dataFolder, String httpLocation, String ftpLocation) throws Exception {
        data = dataFolder.toPath();
        Files.createDirectories(data);
        try (InputStream help = JukeboxServer.class.getResourceAsStream("help.txt")) {
            Files.copy(help, data.resolve("help.txt"));
        }
        // getroomPWord reads the first line before anything else, so the list never starts empty.
        Files.write(data.resolve("roomslist.txt"), "lobby|lobby\n".getBytes(StandardCharsets.UTF_8));

        URI ftp = URI.create(ftpLocation);
        String[] userPassword = ftp.getUserInfo().split(":", 2);
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(userPassword[0]);
        user.setPassword(userPassword[1]);
        user.setHomeDirectory(data.toString());
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        userManager.save(user);
        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(ftp.getHost());
        listener.setPort(ftp.getPort());
        ftpFactory.addListener("default", listener.createListener());
        ftpFactory.setUserManager(userManager);
        ftpServer = ftpFactory.createServer();
        ftpServer.start();

        URI http = URI.create(httpLocation);
        httpSocket = new ServerSocket(http.getPort(), 50, InetAddress.getByName(http.getHost()));
        acceptor = new Thread(this::accept, "jukebox-http");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Returns once the HTTP port is free again: a socket closed under a blocked accept lets go only as that thread leaves. */
    public void stop() throws IOException {
        httpSocket.close();
        ftpServer.stop();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void accept() {
        while (!httpSocket.isClosed()) {
            try (Socket socket = httpSocket.accept()) {
                answer(socket);
            } catch (IOException e) {
                // a closed socket ends the loop; a broken request is dropped
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        // Read as ISO-8859-1 so that every byte stays one char until percent-decoding.
        String requestLine = readLine(socket.getInputStream());
        while (!readLine(socket.getInputStream()).isEmpty()) {
            // headers are not needed
        }
        int status = 200;
        byte[] body;
        int start = requestLine.indexOf(' ') + 1;
        int end = requestLine.lastIndexOf(" HTTP/");
        String target = requestLine.substring(start, end > start ? end : requestLine.length());
        int question = target.indexOf('?');
        String name = decode(question < 0 ? target : target.substring(0, question)).replaceFirst("^/+", "");
        if (name.endsWith(".cgi")) {
            body = (script(name, query(question < 0 ? "" : target.substring(question + 1))) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (!name.contains("/") && Files.isRegularFile(data.resolve(name))) {
            body = Files.readAllBytes(data.resolve(name));
        } else {
            status = 404;
            body = "Not Found\n".getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)).replace("WRJandWRJ", "&"));
            }
        }
        return values;
    }

    /** Percent- and plus-decodes a value whose chars are raw bytes; a stray '%' is kept as it is. */
    private static String decode(String raw) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && isHex(raw.charAt(i + 1)) && isHex(raw.charAt(i + 2))) {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private String script(String name, Map<String, String> q) throws IOException {
        String room = q.getOrDefault("roomname", "");
        switch (name) {
            case "writetoroomlist.cgi":
                append("roomslist.txt", room + "|" + q.getOrDefault("roompw", "") + "\n");
                return "room added";
            case "writetogenrelist.cgi": {
                Set<String> genres = new LinkedHashSet<>();
                for (String song : lines("master" + room + ".txt")) {
                    String[] fields = song.split(SEPARATOR);
                    if (fields.length > 3) {
                        genres.add(fields[3]);
                    }
                }
                StringBuilder genreList = new StringBuilder();
                for (String genre : genres) {
                    genreList.append(genre).append("|\n");
                }
                write("genrelist" + room + ".txt", genreList.toString());
                for (String file : new String[] {"playlist" + room + ".txt", "playlistpath" + room + ".txt"}) {
                    if (!Files.exists(data.resolve(file))) {
                        write(file, "");
                    }
                }
                return "genres listed";
            }
            case "entergenres.cgi": {
                Set<String> chosen = new LinkedHashSet<>();
                StringBuilder chosenList = new StringBuilder();
                for (String genre : q.getOrDefault("genres", "").split("[|\r\n]+")) {
                    if (!genre.trim().isEmpty() && chosen.add(genre.trim())) {
                        chosenList.append(genre.trim()).append("|\n");
                    }
                }
                write("genreschosen" + room + ".txt", chosenList.toString());
                StringBuilder songs = new StringBuilder();
                for (String song : lines("master" + room + ".txt")) {
                    String[] fields = song.split(SEPARATOR);
                    if (fields.length > 3 && chosen.contains(fields[3])) {
                        songs.append(song).append("\n");
                    }
                }
                write(room + ".txt", songs.toString());
                return "genres chosen";
            }
            case "enterpicks.cgi": {
                int picked = 0;
                int count = Integer.parseInt(q.getOrDefault("numsongs", "0").trim());
                for (int k = 1; k <= count; k++) {
                    if ("on".equals(q.get("line" + k))) {
                        append("playlist" + room + ".txt", q.getOrDefault("title" + k, "") + "|" + q.getOrDefault("djname", "") + "|\n");
                        append("playlistpath" + room + ".txt", q.getOrDefault("path" + k, "").replaceFirst("[\r\n]+$", "") + "\n");
                        picked++;
                    }
                }
                return picked + " songs added";
            }
            case "deletefrompathtoplaylist.cgi":
                for (String file : new String[] {"playlist" + room + ".txt", "playlistpath" + room + ".txt"}) {
                    List<String> rest = lines(file);
                    if (!rest.isEmpty()) {
                        rest.remove(0);
                    }
                    write(file, rest.isEmpty() ? "" : String.join("\n", rest) + "\n");
                }
                return "song removed";
            case "skiprequest.cgi":
                write("skipcode" + room + ".txt", q.getOrDefault("skipcode", "") + "|" + room + "\n");
                return "skip code set";
            case "pauserequest.cgi":
                write("pausecode" + room + ".txt", q.getOrDefault("pausecode", "") + "|" + q.getOrDefault("status", "") + "\n");
                return "pause code set";
            case "enterfavorite.cgi": {
                String[] songDj = q.getOrDefault("songdjname", "").split("\\|");
                String title = songDj[0];
                String dj = songDj.length > 1 ? songDj[1] : "";
                String liker = q.getOrDefault("likername", "");
                append("favorites" + room + ".txt", liker + "|" + title + "|\n");
                append("likes" + room + ".txt", liker + " likes " + title + " (DJ " + dj + ")\n");
                return "favorite added";
            }
            case "createfavorites.cgi": {
                String dj = q.getOrDefault("djname", "");
                Set<String> titles = new LinkedHashSet<>();
                for (String favorite : lines("favorites" + room + ".txt")) {
                    String[] likerTitle = favorite.split("\\|");
                    if (likerTitle.length > 1 && likerTitle[0].equals(dj)) {
                        titles.add(likerTitle[1]);
                    }
                }
                StringBuilder favorites = new StringBuilder();
                for (String song : lines(room + ".txt")) {
                    String[] fields = song.split(SEPARATOR);
                    if (fields.length > 1 && titles.contains(fields[1])) {
                        favorites.append(song).append("\n");
                    }
                }
                write(room + dj + "Favorites.txt", favorites.toString());
                return "favorites created";
            }
            default:
                return "unknown script " + name;
        }
    }

    private List<String> lines(String file) throws IOException {
        Path path = data.resolve(file);
        if (!Files.exists(path)) {
            return new ArrayList<>();
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8));
        lines.removeIf(String::isEmpty);
        return lines;
    }

    private void write(String file, String text) throws IOException {
        Files.write(data.resolve(file), text.getBytes(StandardCharsets.UTF_8));
    }

    private void append(String file, String text) throws IOException {
        Files.write(data.resolve(file), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Starts the stand-in on the ports of src/main/res/values/strings.xml with a fresh data folder. */
    public static void main(String[] args) throws Exception {
        String strings = new String(Files.readAllBytes(Path.of("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        File folder = Files.createTempDirectory("jukebox").toFile();
        new JukeboxServer(folder, location(strings, "http_location"), location(strings, "ftp_location"));
        System.out.println("Jukebox server stand-in on " + location(strings, "http_location") + " and "
                + location(strings, "ftp_location") + ", data folder " + folder);
        Thread.currentThread().join();
    }

    private static String location(String strings, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(strings);
        if (!m.find()) {
            throw new IllegalStateException(name + " is missing from strings.xml");
        }
        return m.group(1);
    }
}
