/*
 * Stand-in for the app's update server (ServerDownloadService's infoFileBaseUrl and
 * deltaFileBaseUrl), which can't be had here. It computes what it serves from a folder of release
 * zips, ordered by name, the last one the newest:
 *   GET /info/<sha1>.info   the base64 SHA1withRSA signature of the JSON, then the JSON on one
 *                           line; 404 for a sha1 that no release gives
 *   GET /delta/<old sha1>-<new sha1>.delta   what xdelta3 -e -s <old copy> <new copy> makes
 * A release's copy is the zip rewritten with stored entries, as the app writes it, so that the
 * SHA-1s agree. The copies and deltas go to <folder>/served, and deltas are read from there at
 * each request. A file <release zip>.commits beside the newest release holds its changelog, a
 * JSON array. It signs with stubs/server_key.der (PKCS#8 DER), whose public half is the app's
 * asset pubkey1.
 *
 * Start, from the project's folder:
 *   java stubs/UpdateServer.java <releases folder> <port, 0 for any free one> [private key file]
 * It prints "serving on port <port>"; the app reaches it through its JVM's http.proxyHost and
 * http.proxyPort pointed at 127.0.0.1 and that port.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    public static void main(String[] args) throws Exception {

        File releases = new File(args[0]);
        File served = new File(releases, "served");
        served.mkdirs();
        Signature signer = Signature.getInstance("SHA1withRSA");
        byte[] key = Files.readAllBytes(new File(args.length > 2 ? args[2] : "stubs/server_key.der").toPath());
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));

        File[] zips = releases.listFiles((dir, name) -> name.endsWith(".zip"));
        Arrays.sort(zips);
        int newest = zips.length - 1;
        File[] copies = new File[zips.length];
        String[] sha1s = new String[zips.length];
        for (int i = 0; i < zips.length; i++) {
            copies[i] = storedCopy(zips[i], served);
            sha1s[i] = sha1(copies[i]);
        }

        Map<String, byte[]> infos = new HashMap<>();
        for (int i = 0; i < zips.length; i++) {
            String update = "";
            if (i != newest) {
                File delta = new File(served, sha1s[i] + "-" + sha1s[newest] + ".delta");
                Process xdelta = new ProcessBuilder("xdelta3", "-e", "-f", "-s", copies[i].getPath(),
                        copies[newest].getPath(), delta.getPath()).inheritIO().start();
                if (xdelta.waitFor() != 0) throw new IOException("xdelta3 failed on " + zips[i]);
                File commits = new File(releases, zips[newest].getName() + ".commits");
                update = "{\"fileName\":\"" + zips[newest].getName() + "\","
                        + (commits.exists() ? "\"commits\":" + String.join("", Files.readAllLines(commits.toPath())) + "," : "")
                        + "\"deltas\":[{\"finalZipSHA1\":\"" + sha1s[newest] + "\",\"sha1\":\"" + sha1(delta)
                        + "\",\"size\":" + delta.length() + ",\"finalZipSize\":" + copies[newest].length() + "}]}";
            }
            String json = "{\"currZipName\":\"" + zips[i].getName() + "\",\"updates\":[" + update + "]}";
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String info = Base64.getEncoder().encodeToString(signer.sign()) + "\n" + json + "\n";
            infos.put(sha1s[i], info.getBytes(StandardCharsets.UTF_8));
        }

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.startsWith("/info/") && path.endsWith(".info")) {
                body = infos.get(path.substring(6, path.length() - 5));
            } else if (path.startsWith("/delta/") && new File(served, path.substring(7)).isFile()) {
                body = Files.readAllBytes(new File(served, path.substring(7)).toPath());
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("serving on port " + server.getAddress().getPort());
    }

    /**
     * The zip rewritten as ZipDecompressionService writes it: each entry stored, with its CRC,
     * sizes and time.
     */
    static File storedCopy(File zip, File folder) throws IOException {

        File copy = new File(folder, zip.getName());
        try (ZipFile in = new ZipFile(zip);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(copy)))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                ZipEntry stored = new ZipEntry(entry.getName());
                stored.setMethod(ZipEntry.STORED);
                stored.setCrc(entry.getCrc());
                stored.setCompressedSize(entry.getSize());
                stored.setSize(entry.getSize());
                stored.setTime(entry.getTime());
                out.putNextEntry(stored);
                in.getInputStream(entry).transferTo(out);
            }
        }
        return copy;
    }

    static String sha1(File file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
    }
}
