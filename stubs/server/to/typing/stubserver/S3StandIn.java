/*
 * Serves an in-memory, path-style imitation of S3. Each write first goes through authorized, which
 * checks the SigV4 header signature and the payload hash and returns the body. The body is then
 * stored in the objects map, or kept in a multipart upload's part map until complete joins the
 * parts. Reads skip the signature check.
 */
package to.typing.stubserver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;

/**
 * The S3-like store of WebStandIn, path style (/BUCKET/KEY), as the AWS SDK's AmazonS3Client and
 * TransferManager talk to it: PUT, multipart upload (initiate, upload part, list parts, complete,
 * abort), GET, HEAD and DELETE, ETag = MD5 of the object. Writes must carry a valid
 * AWS4-HMAC-SHA256 signature by credentials added with addCredentials (aws-chunked bodies
 * included, each chunk checked); reads are open, as the app's uploads are public-read.
 */
class S3StandIn implements WebStandIn.Route {

    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final String STREAMING = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/s3/aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");
    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");

    private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    /** Open multipart uploads: their object and their parts by number. */
    private final Map<String, String> uploadObjects = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<Integer, byte[]>> uploadParts = new ConcurrentHashMap<String, Map<Integer, byte[]>>();

    void addCredentials(String accessKey, String secretKey) {
        secrets.put(accessKey, secretKey);
    }

    public void handle(HttpExchange exchange) throws Exception {
        String object = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
        Map<String, String> query = WebStandIn.query(exchange);
        String method = exchange.getRequestMethod();
        exchange.getResponseHeaders().set("x-amz-request-id", Long.toHexString(System.nanoTime()));
        // Unlike S3, this stub refuses a request without a key and a key ending in a slash, both
        // with 403 AccessDenied; S3 lists the bucket for the first and accepts the second. Buckets
        // are never created or checked, so any bucket name works here, where S3 would answer
        // NoSuchBucket.
        if (object.indexOf('/', 1) < 0 || object.endsWith("/")) {
            error(exchange, 403, "AccessDenied", "Name a bucket and a key");
        } else if ((method.equals("GET") || method.equals("HEAD")) && !query.containsKey("uploadId")) {
            byte[] bytes = objects.get(object);
            if (bytes == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            } else {
                // Range headers are ignored and no Last-Modified header is sent; S3 sends
                // Last-Modified and answers a Range with 206 and only the requested bytes.
                exchange.getResponseHeaders().set("ETag", etag(bytes));
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
                }
                WebStandIn.send(exchange, 200, types.get(object), bytes);
            }
        } else {
            byte[] body = authorized(exchange);
            if (body == null) {
                return;
            }
            String uploadId = query.get("uploadId");
            if (uploadId != null && !object.equals(uploadObjects.get(uploadId))) {
                error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
            } else if (method.equals("GET")) {
                StringBuilder list = new StringBuilder("<ListPartsResult xmlns=\"" + NS + "\">").append(bucketAndKey(object))
                        .append("<UploadId>").append(uploadId).append("</UploadId><IsTruncated>false</IsTruncated>");
                for (Map.Entry<Integer, byte[]> part : new TreeMap<Integer, byte[]>(uploadParts.get(uploadId)).entrySet()) {
                    list.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>")
                            .append(etag(part.getValue()).replace("\"", "&quot;")).append("</ETag><Size>")
                            .append(part.getValue().length).append("</Size></Part>");
                }
                xml(exchange, 200, list.append("</ListPartsResult>").toString());
            } else if (method.equals("PUT") && uploadId != null) {
                // The part number is not checked against S3's range of 1 to 10,000, and a part of
                // any size is taken.
                uploadParts.get(uploadId).put(Integer.valueOf(query.get("partNumber")), body);
                exchange.getResponseHeaders().set("ETag", etag(body));
                WebStandIn.send(exchange, 200, "application/xml", new byte[0]);
            } else if (method.equals("PUT")) {
                // Only Content-Type is kept; x-amz-meta-* metadata, the ACL header and Content-MD5
                // are ignored, where S3 stores the first two and checks the third.
                store(object, body, exchange.getRequestHeaders().getFirst("Content-Type"));
                exchange.getResponseHeaders().set("ETag", etag(body));
                WebStandIn.send(exchange, 200, "application/xml", new byte[0]);
            } else if (method.equals("POST") && query.containsKey("uploads")) {
                uploadId = UUID.randomUUID().toString();
                uploadObjects.put(uploadId, object);
                uploadParts.put(uploadId, new ConcurrentHashMap<Integer, byte[]>());
                types.put(uploadId, String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
                xml(exchange, 200, "<InitiateMultipartUploadResult xmlns=\"" + NS + "\">" + bucketAndKey(object)
                        + "<UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("POST") && uploadId != null) {
                complete(exchange, object, uploadId, new String(body, StandardCharsets.UTF_8));
            } else if (method.equals("DELETE")) {
                if (uploadId != null) {
                    uploadObjects.remove(uploadId);
                    uploadParts.remove(uploadId);
                } else {
                    objects.remove(object);
                }
                WebStandIn.send(exchange, 204, "application/xml", new byte[0]);
            } else {
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        }
    }

    /** Joins the listed parts in order; each listed ETag must be that part's. */
    private void complete(HttpExchange exchange, String object, String uploadId, String body) throws Exception {
        Map<Integer, byte[]> parts = uploadParts.get(uploadId);
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        int last = 0;
        Matcher matcher = PART.matcher(body);
        while (matcher.find()) {
            int number = Integer.parseInt(matcher.group(1));
            byte[] part = parts.get(number);
            // A part listed out of order gives InvalidPart here, where S3 answers
            // InvalidPartOrder. The 5 MiB minimum that S3 sets for every part except the last is
            // not enforced.
            if (number <= last || part == null || !etag(part).replace("\"", "").equals(matcher.group(2).replace("&quot;", "").replace("\"", ""))) {
                error(exchange, 400, "InvalidPart", "Part " + number + " was not uploaded as listed.");
                return;
            }
            joined.write(part);
            last = number;
        }
        if (last == 0) {
            error(exchange, 400, "MalformedXML", "No parts listed.");
            return;
        }
        store(object, joined.toByteArray(), types.remove(uploadId));
        uploadObjects.remove(uploadId);
        uploadParts.remove(uploadId);
        // The ETag here is the MD5 of the whole joined object. S3 instead gives a multipart object
        // the MD5 of its parts' binary MD5s joined together, followed by a dash and the part
        // count.
        xml(exchange, 200, "<CompleteMultipartUploadResult xmlns=\"" + NS + "\"><Location>" + WebStandIn.base(exchange)
                + object + "</Location>" + bucketAndKey(object) + "<ETag>" + etag(joined.toByteArray())
                .replace("\"", "&quot;") + "</ETag></CompleteMultipartUploadResult>");
    }

    private void store(String object, byte[] bytes, String type) {
        objects.put(object, bytes);
        // Without a Content-Type the default here is application/octet-stream, where S3 stores
        // binary/octet-stream.
        types.put(object, type == null || type.equals("null") ? "application/octet-stream" : type);
    }

    /**
     * Checks the request's AWS4-HMAC-SHA256 signature, its date (15 minutes either way) and its
     * payload hash, and returns the payload (aws-chunked bodies decoded); or answers with the S3
     * error and returns null.
     */
    private byte[] authorized(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher auth = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!auth.matches()) {
            error(exchange, 403, "AccessDenied", "Requests must be signed with AWS4-HMAC-SHA256.");
            return null;
        }
        String secret = secrets.get(auth.group(1));
        if (secret == null) {
            error(exchange, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
            return null;
        }
        String date = exchange.getRequestHeaders().getFirst("x-amz-date");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (date == null || Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) > 15 * 60 * 1000) {
            error(exchange, 403, "RequestTimeTooSkewed", "The difference between the request time and the current time is too large.");
            return null;
        }
        String scope = auth.group(2) + "/" + auth.group(3) + "/s3/aws4_request";
        byte[] key = hmac(hmac(hmac(hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), auth.group(2)), auth.group(3)), "s3"),
                "aws4_request");
        String payloadHash = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getRawPath()).append('\n').append(canonicalQuery(exchange)).append('\n');
        for (String name : auth.group(4).split(";")) {
            List<String> values = new ArrayList<String>();
            for (String value : exchange.getRequestHeaders().get(name)) {
                values.add(value.trim().replaceAll(" +", " "));
            }
            canonical.append(name).append(':').append(String.join(",", values)).append('\n');
        }
        canonical.append('\n').append(auth.group(4)).append('\n').append(payloadHash);
        String signature = hex(hmac(key, "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n" + hex(sha256(canonical.toString()))));
        if (!signature.equals(auth.group(5))) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return null;
        }
        byte[] body = WebStandIn.read(exchange.getRequestBody());
        if (STREAMING.equals(payloadHash)) {
            body = unchunk(body, key, date, scope, signature);
            if (body == null) {
                error(exchange, 403, "SignatureDoesNotMatch", "A chunk signature does not match.");
            }
        } else if (!"UNSIGNED-PAYLOAD".equals(payloadHash) && !hex(sha256(body)).equals(payloadHash)) {
            error(exchange, 400, "XAmzContentSHA256Mismatch", "The provided 'x-amz-content-sha256' header does not match what was computed.");
            return null;
        }
        return body;
    }

    /**
     * Decodes an aws-chunked body (SIZE;chunk-signature=SIG CRLF DATA CRLF …, ending with a
     * chunk of size 0), each chunk signed over the previous signature; null if one is wrong.
     */
    private static byte[] unchunk(byte[] body, byte[] key, String date, String scope, String previous) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        String emptyHash = hex(sha256(""));
        int at = 0;
        while (true) {
            int eol = indexOf(body, at);
            if (eol < 0) {
                return null;
            }
            String[] header = new String(body, at, eol - at, StandardCharsets.US_ASCII).split(";chunk-signature=");
            int size = Integer.parseInt(header[0], 16);
            byte[] chunk = Arrays.copyOfRange(body, eol + 2, eol + 2 + size);
            String expected = hex(hmac(key, "AWS4-HMAC-SHA256-PAYLOAD\n" + date + "\n" + scope + "\n" + previous + "\n"
                    + emptyHash + "\n" + hex(sha256(chunk))));
            if (header.length != 2 || !expected.equals(header[1])) {
                return null;
            }
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(chunk);
            previous = expected;
            at = eol + 2 + size + 2;
        }
    }

    private static int indexOf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /** The query re-encoded the AWS way, sorted by name. */
    private static String canonicalQuery(HttpExchange exchange) throws IOException {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                sorted.put(encode(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8")),
                        encode(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
            }
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return query.toString();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String bucketAndKey(String object) {
        int slash = object.indexOf('/', 1);
        return "<Bucket>" + object.substring(1, slash) + "</Bucket><Key>" + object.substring(slash + 1) + "</Key>";
    }

    static String etag(byte[] bytes) throws Exception {
        return "\"" + hex(MessageDigest.getInstance("MD5").digest(bytes)) + "\"";
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(String text) throws Exception {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void xml(HttpExchange exchange, int status, String body) throws IOException {
        WebStandIn.send(exchange, status, "application/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + exchange.getResponseHeaders().getFirst("x-amz-request-id") + "</RequestId></Error>");
    }
}
