package esignservice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the eSign service (a server), listening on 127.0.0.1 (setting esign_service_url).
 * {env}/otp takes an OTP request XML and answers the page to open; {env}/signdoc takes the request
 * XML (answers it is accepted), then the signing request with the encrypted request and PID block:
 * it decrypts both, checks the capture, and answers the EsignResp XML with the InputHash signed.
 */
public class EsignServiceStandIn {
    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC+HSlKmJVXFKIGXB8LSYx5ed6P9IBjIxZrkt9TxvEluwzjRyby8xeiSl/REKJy+7JI7jRQCnL0VP5EeYdwJhkMY4BynLALaYWvesdu/pzfJJPFtMzv74ah7BuefvN3Y/8MA7b8HoXxYa+PRdvQfDqY8a37rthhNGaFjWTl24Dcfmi/XZzTjg/chsg9B3f53cvw2O/6NsjAkrBvwXJrE6aRnDJnbvP31HjlXGvT3NQDQpaCe5vWE7fT7PxzWOYLlVG59E4uGSgJj3PQ5AtCyIdtVY4zMgM5GFUim7ljNCw89aKkxQw8uhDyTjd4phUGmhAanpIn1dgccYZosOV0eFdTAgMBAAECggEAMwcTuqx6xR1KIeffA0IR/Nb7qGrpfPKBhY0t+UgYGNb8bhJ+f05FRS+uSSisWa16HH4nN2aelTss5kcyVaU8KumYI+svi1ie48tSNVYM2A3yxemx6iLB4btEbIXJpn2GCv0CQ+iTbgcYvp1zEyIM/lk8KCY1eN2+ONGLR/DjRQsHle1c5buKyYfbOxm28dLvxzLIY/YBvxOGbmAFxXfEGWM48ia+4VkRi4l1erar6w4LrybWjohpXcWG5Mhsc+R6mbeg4DlWPYq75Egiph4WebyrbWr97w/nTjhbjlBOEgCKkgLkia2vI3nCkxg9SCTtAvaJf1tkDBsjyWTD2UgH9QKBgQD5PM0L0N6Q6jC3hyaMA0in3AwJB3kbbnLMv0POX2pMbQBVMJtKzX20Hig0QMWgmPb7NHmi7hYKhY94a/QOMAed9iCtxxjz8crl/QSpUjwu9c8c3He0ZKdmJ0tMffOXa9B99nigYugIiV0UC9sFGhMBSgQSw3cXGZvCv7aJ8TFT3QKBgQDDRbBgEPpOkCZzR9leLy6gPahuJRjMsHKpR/oTpdL+1VMzrV41NeUfmLafLVTpiDPyX9IU4wdZX9/eCV5ZV1K5mvFuLld3NQrKDIrz2s81m2PCgjMd+xq4vV2ZcNIO0fc5/lArBai3+o57EwuwHwZH1/d+bQJXgcQp46nWdzx87wKBgQCVNvV7kXzuPYcVGXDWelDRTkhWT4cOCT3pnsi1kSJOxyNf3U3bptMPNs7TGcQ3tdyH4I7CINBJVFTkv5zJsa+dvnEqGPyzb5sNvkFALd+iLb/lg4iXE3u1COlnzjA8A2w7PYhSXWSVV8fF7KMfltCyAOIXabauucIrAiQCycfCcQKBgFYC5Tx7XfWq8vTGSg19VNlKL11Mw86tTeQYiyOKYBTVXA+gJqXjdmfjeVVFv2gaEV+KK1v94CfS3iXMFJ3fo9WTVRLGIMqmN3ll6vKch7bCGj/7344uI8gJySekFTJn87C8vw0kMfvPxmCZtAVAtSCCFUa/t09aHlChMhcAcElLAoGBALBcL72UZuv1sviAJkP1HK7N38XmuvIvWqXqC1TFURVpU+WKfItEpA9e2E5hPaRLzjhn6wIx6Z9g58niO7Ux+XKAKpxduEhTfGM4CQIDNi7iS7TgDeVEcer6iAtpUr3Vu1awP5H/uSxrUwKIIU7MQ5pPC5TgAQtjW2Z9+C2AewT1";
    private HttpServer server;

    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/esign/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        try {
            if (path.endsWith("/otp")) {
                answer.addProperty("status", attr(body, "txn") != null);
                answer.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/esign/page?txn=" + attr(body, "txn"));
            } else if (exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/xml")) {
                answer.addProperty("status", attr(body, "txn") != null && attr(body, "AuthMode") != null);
            } else {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                String requestXml = decrypt(request.get("encryptedApiParams").getAsString());
                String pid = decrypt(request.get("encryptedPid").getAsString());
                String txn = attr(requestXml, "txn");
                Matcher hash = Pattern.compile("<InputHash[^>]*>([^<]*)</InputHash>").matcher(requestXml);
                if (!"0".equals(attr(pid, "errCode")) || !pid.contains("<Data")) {
                    answer.addProperty("status", false);
                    answer.addProperty("responseXml", error(txn, "K-300", "Biometric data did not match"));
                } else if (!hash.find()) {
                    answer.addProperty("status", false);
                    answer.addProperty("responseXml", error(txn, "ESP-101", "No document hash"));
                } else {
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(privateKey());
                    signature.update(hash.group(1).getBytes(StandardCharsets.UTF_8));
                    answer.addProperty("status", true);
                    answer.addProperty("responseXml", "<EsignResp status=\"1\" txn=\"" + txn + "\" resCode=\"" + UUID.randomUUID()
                            + "\" errCode=\"NA\" errMsg=\"NA\"><Signatures><DocSignature id=\"1\" sigHashAlgorithm=\"SHA256\">"
                            + Base64.getEncoder().encodeToString(signature.sign()) + "</DocSignature></Signatures></EsignResp>");
                }
            }
        } catch (Exception e) {
            answer.addProperty("status", false);
            answer.addProperty("responseXml", error(null, "ESP-999", String.valueOf(e.getMessage())));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String error(String txn, String code, String message) {
        return "<EsignResp status=\"0\" txn=\"" + txn + "\" errCode=\"" + code + "\" errMsg=\"" + message + "\"></EsignResp>";
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static PrivateKey privateKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
    }

    private static String decrypt(String block) throws Exception {
        String[] parts = block.split("\\.");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey());
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
        byte[] data = Base64.getDecoder().decode(parts[1]);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
        return new String(aes.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
