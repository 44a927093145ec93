// Stand-in for the vendor's cloud (a server that can't be had here), on 127.0.0.1 only: the
// colours API (GET /csv/colorfiles, plain HTTP) and, over HTTPS with a self-signed certificate,
// the identity calls the real CognitoCachingCredentialsProvider makes (GetId,
// GetCredentialsForIdentity) and the bucket listing and object downloads of the real
// AmazonS3Client and TransferUtility. It serves the newer catalogue in stubs/server/catalog
// (brands/<version>/brands.json, colors/<version>/*.csv). start() points the app at it by settings
// only: the AWS SDK's regions override file, the API stand-in's apigateway.endpoint, and trust in
// the stand-in's certificate for HTTPS connections (as a device would install a test CA). stop()
// ends it.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VendorCloudStandIn {
    public static final String VERSION = "1022";
    public static final String BUCKET = "nix-paint-catalog";
    private static final File CATALOG = new File("stubs/server/catalog");

    private final HttpServer api;
    private final HttpsServer aws;

    private VendorCloudStandIn() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        api = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        api.createContext("/", this::handle);
        aws = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        aws.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        aws.createContext("/", this::handle);
        api.start();
        aws.start();
    }

    /** Starts the stand-in and points the app's clients at it. */
    public static VendorCloudStandIn start() throws Exception {
        VendorCloudStandIn cloud = new VendorCloudStandIn();
        String host = "127.0.0.1:" + cloud.aws.getAddress().getPort();
        File regions = File.createTempFile("regions", ".xml");
        regions.deleteOnExit();
        Files.write(regions.toPath(), ("<XML><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>"
                + endpoint("s3", host) + endpoint("cognito-identity", host)
                + "</Region></Regions></XML>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getAbsolutePath());
        System.setProperty("apigateway.endpoint", "http://127.0.0.1:" + cloud.api.getAddress().getPort() + "/csv");
        com.amazonaws.regions.RegionUtils.init();
        return cloud;
    }

    private static String endpoint(String service, String host) {
        return "<Endpoint><ServiceName>" + service + "</ServiceName><Http>true</Http><Https>true</Https><Hostname>"
                + host + "</Hostname></Endpoint>";
    }

    public void stop() {
        api.stop(0);
        aws.stop(0);
    }

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool, and trusted. */
    private static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getAbsolutePath(), "-storepass", "standin")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        // The body is read only to drain it and nothing in it is checked, so GetId answers with
        // the same identity whatever pool or logins it names, and no request's AWS signature is
        // verified as the real services do.
        exchange.getRequestBody().readAllBytes();
        if (path.equals("/csv/colorfiles")) {
            reply(exchange, 200, "application/json", "{\"client\":\"nixpaint\",\"database_version\":\"" + VERSION + "\",\"endpoints\":["
                    + "{\"bucket\":\"" + BUCKET + "\",\"prefix\":\"brands/" + VERSION + "/\"},"
                    + "{\"bucket\":\"" + BUCKET + "\",\"prefix\":\"colors/" + VERSION + "/\"}]}");
        } else if ("AWSCognitoIdentityService.GetId".equals(target)) {
            reply(exchange, 200, "application/x-amz-json-1.1", "{\"IdentityId\":\"us-east-1:standin-identity\"}");
        } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            reply(exchange, 200, "application/x-amz-json-1.1", "{\"IdentityId\":\"us-east-1:standin-identity\",\"Credentials\":"
                    + "{\"AccessKeyId\":\"STANDINKEY\",\"SecretKey\":\"standin-secret\",\"SessionToken\":\"standin-token\",\"Expiration\":"
                    + expiration + "}}");
        } else if (path.equals("/" + BUCKET) || path.equals("/" + BUCKET + "/")) {
            reply(exchange, 200, "application/xml", listing(query(exchange, "prefix")));
        } else if (path.startsWith("/" + BUCKET + "/")) {
            // The whole file is always sent with status 200 and any Range header is ignored, where
            // S3 honours it with a 206 partial body.
            File file = new File(CATALOG, path.substring(BUCKET.length() + 2));
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                reply(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>no such key</Message></Error>");
            }
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** S3's ETag of a simple object: the MD5 of its body, in hex. */
    private static String md5(byte[] body) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(body)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    /** An S3 ListBucketResult of the catalogue files under the prefix. */
    private static String listing(String prefix) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
                .append(BUCKET).append("</Name><Prefix>").append(prefix).append("</Prefix><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        List<String> names = new ArrayList<>();
        // Only files directly inside the prefix's folder are listed, unlike S3, which lists every
        // key that starts with the prefix, including deeper paths and keys whose names merely
        // begin with it.
        String[] files = new File(CATALOG, prefix).list();
        if (files != null) for (String file : files) names.add(prefix + file);
        for (String key : names) {
            long size = new File(CATALOG, key).length();
            // Every entry gets the ETag "0" and one fixed date, while a download of the same key
            // sends the MD5 of its body as the ETag; on S3 the listed and downloaded ETags of a
            // simple object match.
            xml.append("<Contents><Key>").append(key).append("</Key><LastModified>2026-01-01T00:00:00.000Z</LastModified><ETag>\"0\"</ETag><Size>")
                    .append(size).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        return xml.append("</ListBucketResult>").toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
