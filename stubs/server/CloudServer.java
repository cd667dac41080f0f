// Stand-in for the cloud services the app calls (see README, "The cloud, replaced on this machine").
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud the app talks to, which cannot be reached from here: one process that
 * does the work of each service the app's real Amplify and AWS SDK clients call, with all state
 * in files under one data folder.
 * <ul>
 * <li>HTTP: Cognito user pool (sign-up, SMS codes written to outbox.txt, SRP sign-in answered
 * without verifying, SMS MFA, unsigned JWTs) and AppSync GraphQL (get, create, update of the app's
 * models, API key checked).</li>
 * <li>HTTPS: Cognito identity pool, S3 (one store per bucket, path style), KMS (Encrypt with a
 * key kept here, ListKeys), and the app's three HTTP endpoints (image and video thumbnails,
 * account deletion), told apart by Host.</li>
 * </ul>
 * The TLS certificate (for 127.0.0.1 and the endpoint hosts) is made with keytool on the first
 * start, with a trust store beside it for the app's JVM.
 * Usage: java -cp gson.jar CloudServer.java DATA_DIR HTTP_PORT HTTPS_PORT TLS_DIR PASSWORD [--fresh]
 */
public class CloudServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final String API_KEY = "local-api-key";
    static final SecureRandom RANDOM = new SecureRandom();
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        if (args.length > 5 && args[5].equals("--fresh") && Files.exists(data)) {
            try (Stream<Path> walk = Files.walk(data)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(data);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[1])), 50);
        http.createContext("/", exchange -> handle(exchange, false));
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[2])), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(args[3], args[4].toCharArray())));
        https.createContext("/", exchange -> handle(exchange, true));
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        System.out.println("Cloud stand-in on http://127.0.0.1:" + args[1] + " and https://127.0.0.1:" + args[2] + ", data in " + data);
    }

    static SSLContext tls(String folder, char[] password) throws Exception {
        Path keystore = Path.of(folder, "server.p12");
        if (!Files.exists(keystore)) {
            Files.createDirectories(keystore.getParent());
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            String pass = new String(password);
            run(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:image-thumbnails.example,"
                            + "dns:video-thumbnails.example,dns:account-data.example",
                    "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", pass);
            Path cert = Path.of(folder, "server.cer");
            run(keytool, "-exportcert", "-rfc", "-alias", "cloud", "-keystore", keystore.toString(), "-storepass", pass, "-file", cert.toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "cloud", "-file", cert.toString(),
                    "-keystore", Path.of(folder, "trust.p12").toString(), "-storetype", "PKCS12", "-storepass", pass);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("Failed: " + String.join(" ", command));
        }
    }

    /** An answer: status, content type and body. */
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object body) {
            return new Reply(status, "application/x-amz-json-1.1", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Reply error(int status, String type, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("__type", type);
            body.addProperty("message", message);
            return new Reply(status, "application/x-amz-json-1.1", GSON.toJson(body).getBytes(StandardCharsets.UTF_8),
                    Map.of("x-amzn-ErrorType", type));
        }

        static Reply xml(int status, String body) {
            return new Reply(status, "application/xml", body.getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    static void handle(HttpExchange exchange, boolean secure) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            // A single lock on the class means the services here answer one call at a time across
            // both ports, unlike the real services, which serve calls at the same time.
            synchronized (CloudServer.class) {
                if (!secure && target != null && target.startsWith("AWSCognitoIdentityProviderService.")) {
                    reply = UserPool.handle(target.substring(target.indexOf('.') + 1), json(body));
                } else if (!secure && exchange.getRequestURI().getPath().equals("/graphql")) {
                    reply = AppSync.handle(exchange.getRequestHeaders().getFirst("x-api-key"), json(body));
                } else if (secure && target != null && target.startsWith("AWSCognitoIdentityService.")) {
                    reply = IdentityPool.handle(target.substring(target.indexOf('.') + 1), json(body));
                } else if (secure && target != null && target.startsWith("TrentService.")) {
                    reply = Kms.handle(target.substring(target.indexOf('.') + 1), json(body));
                } else if (secure && host.endsWith(".example")) {
                    reply = Endpoints.handle(host, exchange);
                } else if (secure) {
                    reply = S3.handle(exchange, body);
                } else {
                    reply = Reply.error(404, "NotFound", "No such service");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes a 500 InternalFailure here, including one from a missing or
            // malformed request field, while the AWS services answer a bad request with a 400
            // error such as InvalidParameterException.
            reply = Reply.error(500, "InternalFailure", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        reply.headers().forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        boolean empty = head || reply.status() == 204 || reply.body().length == 0;
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body().length));
        }
        exchange.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        }
        exchange.close();
    }

    static JsonObject json(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static JsonObject readJson(Path file) throws IOException {
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
    }

    static void writeJson(Path file, JsonObject value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(value));
    }

    static String safeName(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    static String md5(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** Cognito user pool: users as JSON files, SMS codes "sent" to outbox.txt. */
    static class UserPool {
        static Path user(String username) {
            return data.resolve("userpool").resolve(safeName(username) + ".json");
        }

        static String sendCode(JsonObject user) throws IOException {
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            user.addProperty("code", code);
            Files.writeString(data.resolve("outbox.txt"), user.get("phone").getAsString() + " " + code + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return code;
        }

        static JsonObject delivery(JsonObject user) {
            JsonObject details = new JsonObject();
            details.addProperty("AttributeName", "phone_number");
            details.addProperty("DeliveryMedium", "SMS");
            String phone = user.get("phone").getAsString();
            details.addProperty("Destination", "+*******" + phone.substring(Math.max(0, phone.length() - 4)));
            return details;
        }

        static Reply handle(String operation, JsonObject request) throws Exception {
            switch (operation) {
                // The Password field is neither stored nor checked against a password policy here,
                // unlike Cognito, which rejects a weak password with InvalidPasswordException.
                case "SignUp": {
                    String username = request.get("Username").getAsString();
                    if (username.isEmpty()) {
                        return Reply.error(400, "InvalidParameterException", "Username must have length greater than or equal to 1");
                    }
                    if (Files.exists(user(username))) {
                        return Reply.error(400, "UsernameExistsException", "User already exists");
                    }
                    JsonObject user = new JsonObject();
                    user.addProperty("username", username);
                    user.addProperty("sub", UUID.randomUUID().toString());
                    user.addProperty("confirmed", false);
                    user.addProperty("phone", username);
                    if (request.has("UserAttributes")) {
                        for (JsonElement attribute : request.getAsJsonArray("UserAttributes")) {
                            if (attribute.getAsJsonObject().get("Name").getAsString().equals("phone_number")) {
                                user.addProperty("phone", attribute.getAsJsonObject().get("Value").getAsString());
                            }
                        }
                    }
                    sendCode(user);
                    writeJson(user(username), user);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("UserConfirmed", false);
                    reply.addProperty("UserSub", user.get("sub").getAsString());
                    reply.add("CodeDeliveryDetails", delivery(user));
                    return Reply.json(200, reply);
                }
                case "ConfirmSignUp": {
                    JsonObject user = readJson(user(request.get("Username").getAsString()));
                    if (user == null) {
                        return Reply.error(400, "UserNotFoundException", "User does not exist.");
                    }
                    // The code here never expires and any number of wrong tries is allowed, unlike
                    // Cognito, whose confirmation codes expire and whose repeated wrong tries are
                    // limited.
                    if (!request.get("ConfirmationCode").getAsString().equals(user.get("code").getAsString())) {
                        return Reply.error(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
                    }
                    user.addProperty("confirmed", true);
                    user.remove("code");
                    writeJson(user(user.get("username").getAsString()), user);
                    return Reply.json(200, new JsonObject());
                }
                case "InitiateAuth": {
                    JsonObject parameters = request.getAsJsonObject("AuthParameters");
                    if (request.get("AuthFlow").getAsString().equals("REFRESH_TOKEN_AUTH")) {
                        // The refresh token is only decoded, with no check of signature, expiry or
                        // revocation, unlike Cognito, which answers such a token with
                        // NotAuthorizedException.
                        JsonObject claims = Tokens.claims(parameters.get("REFRESH_TOKEN").getAsString());
                        JsonObject user = readJson(user(claims.get("cognito:username").getAsString()));
                        JsonObject reply = new JsonObject();
                        reply.add("AuthenticationResult", Tokens.issue(user, false));
                        return Reply.json(200, reply);
                    }
                    JsonObject user = readJson(user(parameters.get("USERNAME").getAsString()));
                    if (user == null) {
                        return Reply.error(400, "UserNotFoundException", "User does not exist.");
                    }
                    if (!user.get("confirmed").getAsBoolean()) {
                        return Reply.error(400, "UserNotConfirmedException", "User is not confirmed.");
                    }
                    byte[] secret = new byte[64];
                    RANDOM.nextBytes(secret);
                    JsonObject challenge = new JsonObject();
                    // The salt and SRP_B are the same for every sign-in here, where Cognito sends
                    // fresh values for each attempt.
                    challenge.addProperty("SALT", "a1b2c3d4e5f6");
                    challenge.addProperty("SECRET_BLOCK", Base64.getEncoder().encodeToString(secret));
                    challenge.addProperty("SRP_B", "2");
                    challenge.addProperty("USERNAME", user.get("username").getAsString());
                    challenge.addProperty("USER_ID_FOR_SRP", user.get("username").getAsString());
                    JsonObject reply = new JsonObject();
                    reply.addProperty("ChallengeName", "PASSWORD_VERIFIER");
                    reply.add("ChallengeParameters", challenge);
                    return Reply.json(200, reply);
                }
                case "RespondToAuthChallenge": {
                    JsonObject responses = request.getAsJsonObject("ChallengeResponses");
                    JsonObject user = readJson(user(responses.get("USERNAME").getAsString()));
                    if (user == null) {
                        return Reply.error(400, "UserNotFoundException", "User does not exist.");
                    }
                    // The Session sent back is not compared with the one stored on the user,
                    // unlike Cognito, which rejects a challenge answer that lacks the session from
                    // the step before.
                    if (request.get("ChallengeName").getAsString().equals("PASSWORD_VERIFIER")) {
                        sendCode(user);
                        String session = UUID.randomUUID().toString();
                        user.addProperty("session", session);
                        writeJson(user(user.get("username").getAsString()), user);
                        JsonObject parameters = new JsonObject();
                        parameters.addProperty("CODE_DELIVERY_DELIVERY_MEDIUM", "SMS");
                        parameters.addProperty("CODE_DELIVERY_DESTINATION", delivery(user).get("Destination").getAsString());
                        JsonObject reply = new JsonObject();
                        reply.addProperty("ChallengeName", "SMS_MFA");
                        reply.addProperty("Session", session);
                        reply.add("ChallengeParameters", parameters);
                        return Reply.json(200, reply);
                    }
                    if (!user.has("code") || !responses.get("SMS_MFA_CODE").getAsString().equals(user.get("code").getAsString())) {
                        return Reply.error(400, "CodeMismatchException", "Invalid code received for user");
                    }
                    user.remove("code");
                    writeJson(user(user.get("username").getAsString()), user);
                    JsonObject reply = new JsonObject();
                    reply.add("AuthenticationResult", Tokens.issue(user, true));
                    reply.add("ChallengeParameters", new JsonObject());
                    return Reply.json(200, reply);
                }
                case "GetUser": {
                    // The access token is decoded without checking its signature or exp claim, so
                    // an expired token still works here, while Cognito answers it with
                    // NotAuthorizedException.
                    JsonObject claims = Tokens.claims(request.get("AccessToken").getAsString());
                    JsonObject user = readJson(user(claims.get("cognito:username").getAsString()));
                    JsonArray attributes = new JsonArray();
                    for (String[] pair : new String[][]{{"sub", user.get("sub").getAsString()}, {"phone_number", user.get("phone").getAsString()}}) {
                        JsonObject attribute = new JsonObject();
                        attribute.addProperty("Name", pair[0]);
                        attribute.addProperty("Value", pair[1]);
                        attributes.add(attribute);
                    }
                    JsonObject reply = new JsonObject();
                    reply.addProperty("Username", user.get("username").getAsString());
                    reply.add("UserAttributes", attributes);
                    return Reply.json(200, reply);
                }
                // Both operations change nothing here, so earlier tokens keep working, unlike
                // Cognito, which invalidates the user's refresh tokens.
                case "GlobalSignOut":
                case "RevokeToken":
                    return Reply.json(200, new JsonObject());
                default:
                    return Reply.error(400, "InvalidParameterException", "Unsupported operation " + operation);
            }
        }
    }

    /** Unsigned JWTs naming the user and phone number, valid for an hour. */
    static class Tokens {
        static String jwt(JsonObject claims) {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString("unsigned".getBytes(StandardCharsets.UTF_8));
        }

        static JsonObject claims(String jwt) {
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        }

        static JsonObject issue(JsonObject user, boolean withRefresh) {
            long now = System.currentTimeMillis() / 1000;
            JsonObject result = new JsonObject();
            for (String use : new String[]{"id", "access", "refresh"}) {
                if (use.equals("refresh") && !withRefresh) {
                    continue;
                }
                JsonObject claims = new JsonObject();
                claims.addProperty("sub", user.get("sub").getAsString());
                claims.addProperty("cognito:username", user.get("username").getAsString());
                claims.addProperty("username", user.get("username").getAsString());
                claims.addProperty("phone_number", user.get("phone").getAsString());
                claims.addProperty("token_use", use);
                claims.addProperty("iss", "https://cognito-idp.us-east-1.amazonaws.com/us-east-1_backup");
                claims.addProperty("iat", now);
                // Each token, the refresh token included, lasts an hour here, while Cognito's
                // refresh token is an encrypted value that lasts 30 days by default.
                claims.addProperty("exp", now + 3600);
                result.addProperty(use.equals("id") ? "IdToken" : use.equals("access") ? "AccessToken" : "RefreshToken", jwt(claims));
            }
            result.addProperty("ExpiresIn", 3600);
            result.addProperty("TokenType", "Bearer");
            return result;
        }
    }

    /** Cognito identity pool: one identity per user pool subject, or a new one without logins. */
    static class IdentityPool {
        static Reply handle(String operation, JsonObject request) throws Exception {
            switch (operation) {
                case "GetId": {
                    String identity = "us-east-1:" + UUID.randomUUID();
                    JsonObject logins = request.getAsJsonObject("Logins");
                    if (logins != null && logins.size() > 0) {
                        // The login token is only decoded for its sub, without the check against
                        // the configured provider that the identity pool makes.
                        String sub = Tokens.claims(logins.entrySet().iterator().next().getValue().getAsString()).get("sub").getAsString();
                        identity = "us-east-1:" + sub;
                    }
                    JsonObject reply = new JsonObject();
                    reply.addProperty("IdentityId", identity);
                    return Reply.json(200, reply);
                }
                case "GetCredentialsForIdentity": {
                    JsonObject credentials = new JsonObject();
                    credentials.addProperty("AccessKeyId", "ASIA" + hex(bytes(8)).toUpperCase(Locale.ROOT));
                    credentials.addProperty("SecretKey", hex(bytes(20)));
                    credentials.addProperty("SessionToken", Base64.getEncoder().encodeToString(bytes(48)));
                    credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                    JsonObject reply = new JsonObject();
                    // Any IdentityId is echoed back with random credentials, and nothing here
                    // checks them later, unlike Cognito, which needs an existing identity and
                    // issues credentials that S3 and KMS verify on each signed request.
                    reply.addProperty("IdentityId", request.get("IdentityId").getAsString());
                    reply.add("Credentials", credentials);
                    return Reply.json(200, reply);
                }
                default:
                    return Reply.error(400, "InvalidParameterException", "Unsupported operation " + operation);
            }
        }

        static byte[] bytes(int count) {
            byte[] bytes = new byte[count];
            RANDOM.nextBytes(bytes);
            return bytes;
        }
    }

    /** KMS: one AES-256 key, made on first use and kept in the data folder. */
    static class Kms {
        static final String KEY_ID = "11111111-2222-3333-4444-555555555555";
        static final String KEY_ARN = "arn:aws:kms:us-east-1:000000000000:key/" + KEY_ID;

        static SecretKeySpec key() throws Exception {
            Path file = data.resolve("kms.key");
            if (!Files.exists(file)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                Files.write(file, generator.generateKey().getEncoded());
            }
            return new SecretKeySpec(Files.readAllBytes(file), "AES");
        }

        static Reply handle(String operation, JsonObject request) throws Exception {
            JsonObject reply = new JsonObject();
            switch (operation) {
                // The KeyId in the request is ignored and the one local key always used, unlike
                // KMS, which requires a KeyId and fails for an unknown one; the blob is the
                // 12-byte IV followed by the GCM output, not KMS's format, and no Decrypt is
                // served.
                case "Encrypt": {
                    byte[] iv = IdentityPool.bytes(12);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
                    byte[] sealed = cipher.doFinal(Base64.getDecoder().decode(request.get("Plaintext").getAsString()));
                    byte[] blob = new byte[iv.length + sealed.length];
                    System.arraycopy(iv, 0, blob, 0, iv.length);
                    System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
                    reply.addProperty("CiphertextBlob", Base64.getEncoder().encodeToString(blob));
                    reply.addProperty("KeyId", KEY_ARN);
                    reply.addProperty("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
                    return Reply.json(200, reply);
                }
                case "ListKeys": {
                    key();
                    JsonObject entry = new JsonObject();
                    entry.addProperty("KeyId", KEY_ID);
                    entry.addProperty("KeyArn", KEY_ARN);
                    JsonArray keys = new JsonArray();
                    keys.add(entry);
                    reply.add("Keys", keys);
                    reply.addProperty("Truncated", false);
                    return Reply.json(200, reply);
                }
                default:
                    return Reply.error(400, "UnsupportedOperationException", "Unsupported operation " + operation);
            }
        }
    }

    /** AppSync GraphQL for the app's models: records as JSON files by type and id. */
    static class AppSync {
        static final Pattern FIELD = Pattern.compile("\\{\\s*(get|create|update|delete)(\\w+)\\s*\\(");

        static Path record(String type, String id) {
            return data.resolve("appsync").resolve(type).resolve(safeName(id) + ".json");
        }

        static Reply handle(String apiKey, JsonObject request) throws Exception {
            if (!API_KEY.equals(apiKey)) {
                return new Reply(401, "application/json",
                        "{\"errors\":[{\"errorType\":\"UnauthorizedException\",\"message\":\"You are not authorized to make this call.\"}]}"
                                .getBytes(StandardCharsets.UTF_8), Map.of());
            }
            // Only the first get, create, update or delete field in the query is served, and the
            // whole stored record comes back whatever the selection set names, unlike AppSync,
            // which returns just the requested fields.
            Matcher matcher = FIELD.matcher(request.get("query").getAsString());
            if (!matcher.find()) {
                return new Reply(400, "application/json", "{\"errors\":[{\"message\":\"Unsupported query\"}]}".getBytes(StandardCharsets.UTF_8), Map.of());
            }
            String action = matcher.group(1);
            String type = matcher.group(2);
            String field = action + type;
            JsonObject variables = request.getAsJsonObject("variables");
            JsonObject input = action.equals("get") ? variables : variables.getAsJsonObject("input");
            String id = input.get("id").getAsString();
            JsonObject stored = readJson(record(type, id));
            JsonObject result = new JsonObject();
            JsonObject dataField = new JsonObject();
            result.add("data", dataField);
            switch (action) {
                case "get":
                    dataField.add(field, stored);
                    break;
                case "create":
                    if (stored != null) {
                        return graphql(conditionFailed(field));
                    }
                    stored = new JsonObject();
                    // fall through: a create stores the input as the new record
                case "update":
                    if (stored == null) {
                        return graphql(conditionFailed(field));
                    }
                    for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
                        stored.add(entry.getKey(), entry.getValue());
                    }
                    // Only the input fields and __typename are stored; no createdAt or updatedAt
                    // is added, unlike the resolvers Amplify generates for its models, which set
                    // both.
                    stored.addProperty("__typename", type);
                    writeJson(record(type, id), stored);
                    dataField.add(field, stored);
                    break;
                default:
                    Files.deleteIfExists(record(type, id));
                    dataField.add(field, stored);
            }
            return graphql(result);
        }

        static Reply graphql(JsonObject result) {
            return new Reply(200, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static JsonObject conditionFailed(String field) {
            JsonObject result = new JsonObject();
            JsonObject dataField = new JsonObject();
            dataField.add(field, null);
            result.add("data", dataField);
            JsonObject error = new JsonObject();
            error.addProperty("message", "The conditional request failed");
            error.addProperty("errorType", "DynamoDB:ConditionalCheckFailedException");
            JsonArray errors = new JsonArray();
            errors.add(error);
            result.add("errors", errors);
            return result;
        }
    }

    /** S3, path style: objects as files under s3/BUCKET/KEY. */
    static class S3 {
        static Path object(String bucket, String key) {
            return data.resolve("s3").resolve(bucket).resolve(key);
        }

        static String date(long millis) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(millis));
        }

        static String httpDate(long millis) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(millis));
        }

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        static Map<String, String> query(String raw) {
            Map<String, String> query = new HashMap<>();
            if (raw != null) {
                for (String part : raw.split("&")) {
                    int equals = part.indexOf('=');
                    String name = URLDecoder.decode(equals < 0 ? part : part.substring(0, equals), StandardCharsets.UTF_8);
                    query.put(name, equals < 0 ? "" : URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            return query;
        }

        /** Strips the aws-chunked framing: "SIZE;chunk-signature=...\r\nDATA\r\n" up to size 0. */
        static byte[] decodeChunked(byte[] body) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int position = 0;
            while (position < body.length) {
                int lineEnd = position;
                while (body[lineEnd] != '\r') {
                    lineEnd++;
                }
                String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
                int size = Integer.parseInt(header.split(";")[0].trim(), 16);
                if (size == 0) {
                    break;
                }
                out.write(body, lineEnd + 2, size);
                position = lineEnd + 2 + size + 2;
            }
            return out.toByteArray();
        }

        static Reply noSuchKey(String key) {
            return Reply.xml(404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>"
                    + escape(key) + "</Key></Error>");
        }

        static Reply handle(HttpExchange exchange, byte[] body) throws Exception {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/", 2);
            String bucket = parts[0];
            String key = parts.length > 1 ? parts[1] : "";
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String contentSha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (contentSha != null && contentSha.startsWith("STREAMING-")) {
                body = decodeChunked(body);
            }
            // No request signature is checked and any bucket name is served, a missing bucket
            // listing as empty, unlike S3, which rejects an unsigned request and answers
            // NoSuchBucket.
            if (key.isEmpty() && method.equals("GET")) {
                return list(bucket, query);
            }
            Path file = object(bucket, key);
            Path uploads = data.resolve("s3-uploads");
            switch (method) {
                case "PUT": {
                    if (query.containsKey("uploadId")) {
                        // A part is accepted for any upload id, even one never started, unlike S3,
                        // which answers NoSuchUpload.
                        Path part = uploads.resolve(query.get("uploadId")).resolve(String.format("%05d", Integer.parseInt(query.get("partNumber"))));
                        Files.createDirectories(part.getParent());
                        Files.write(part, body);
                        return new Reply(200, "application/xml", new byte[0], Map.of("ETag", "\"" + md5(body) + "\""));
                    }
                    Files.createDirectories(file.getParent());
                    // The upload's Content-Type and x-amz-meta headers are not kept, so a later
                    // GET here always answers application/octet-stream, unlike S3, which returns
                    // the stored type and metadata.
                    Files.write(file, body);
                    return new Reply(200, "application/xml", new byte[0], Map.of("ETag", "\"" + md5(body) + "\""));
                }
                case "POST": {
                    if (query.containsKey("uploads")) {
                        String uploadId = UUID.randomUUID().toString();
                        Files.createDirectories(uploads.resolve(uploadId));
                        return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult><Bucket>" + escape(bucket)
                                + "</Bucket><Key>" + escape(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
                    }
                    // The part list in the request body is ignored and every stored part is joined
                    // in part-number order, unlike S3, which joins only the listed parts and
                    // checks their ETags.
                    Path partsFolder = uploads.resolve(query.get("uploadId"));
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    try (Stream<Path> partFiles = Files.list(partsFolder)) {
                        for (Path part : partFiles.sorted().toList()) {
                            whole.write(Files.readAllBytes(part));
                            Files.delete(part);
                        }
                    }
                    Files.delete(partsFolder);
                    Files.createDirectories(file.getParent());
                    Files.write(file, whole.toByteArray());
                    // The ETag here is the MD5 of the whole object followed by -1, while S3 gives
                    // the MD5 of the parts' MD5s followed by the part count; a later GET or list
                    // here shows the plain MD5.
                    return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult><Location>/" + escape(bucket + "/" + key)
                            + "</Location><Bucket>" + escape(bucket) + "</Bucket><Key>" + escape(key) + "</Key><ETag>\"" + md5(whole.toByteArray())
                            + "-1\"</ETag></CompleteMultipartUploadResult>");
                }
                case "DELETE":
                    Files.deleteIfExists(file);
                    return new Reply(204, "application/xml", new byte[0], Map.of());
                default: {
                    if (!Files.isRegularFile(file)) {
                        return noSuchKey(key);
                    }
                    byte[] content = Files.readAllBytes(file);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("ETag", "\"" + md5(content) + "\"");
                    headers.put("Last-Modified", httpDate(Files.getLastModifiedTime(file).toMillis()));
                    headers.put("Accept-Ranges", "bytes");
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    // Only bytes=START-END or bytes=START- is read here; S3 also serves a suffix
                    // range such as bytes=-500, the last 500 bytes.
                    if (range != null && range.startsWith("bytes=")) {
                        String[] bounds = range.substring(6).split("-", -1);
                        int start = Integer.parseInt(bounds[0]);
                        int end = bounds[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1]), content.length - 1);
                        byte[] slice = new byte[Math.max(0, end - start + 1)];
                        System.arraycopy(content, start, slice, 0, slice.length);
                        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
                        return new Reply(206, "application/octet-stream", slice, headers);
                    }
                    return new Reply(200, "application/octet-stream", content, headers);
                }
            }
        }

        static Reply list(String bucket, Map<String, String> query) throws Exception {
            String prefix = query.getOrDefault("prefix", "");
            boolean urlEncoded = "url".equals(query.get("encoding-type"));
            Path root = data.resolve("s3").resolve(bucket);
            List<Path> files = new ArrayList<>();
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    walk.filter(Files::isRegularFile).sorted().forEach(files::add);
                }
            }
            // Like S3, a page holds at most max-keys (1000) keys; the next starts after the marker.
            int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
            // A max-keys above 1000 is honoured here, while S3 never returns more than 1000 keys
            // in a page; the next-page token is the last key shown, not an opaque S3 token.
            String after = query.getOrDefault("marker", query.getOrDefault("continuation-token", query.getOrDefault("start-after", "")));
            StringBuilder contents = new StringBuilder();
            int count = 0;
            String last = "";
            boolean truncated = false;
            for (Path file : files) {
                String key = root.relativize(file).toString().replace(File.separatorChar, '/');
                // No delimiter is read, so every key under the prefix is listed flat and no
                // CommonPrefixes come back, unlike S3 when a delimiter is given.
                if (!key.startsWith(prefix) || key.compareTo(after) <= 0) {
                    continue;
                }
                if (count == maxKeys) {
                    truncated = true;
                    break;
                }
                last = key;
                count++;
                String shownKey = urlEncoded ? URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/") : key;
                contents.append("<Contents><Key>").append(escape(shownKey)).append("</Key><LastModified>")
                        .append(date(Files.getLastModifiedTime(file).toMillis())).append("</LastModified><ETag>&quot;")
                        .append(md5(Files.readAllBytes(file))).append("&quot;</ETag><Size>").append(Files.size(file))
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
            boolean v2 = "2".equals(query.get("list-type"));
            String version2 = v2 ? "<KeyCount>" + count + "</KeyCount>" : "<Marker>" + escape(after) + "</Marker>";
            String nextPage = !truncated ? "" : v2 ? "<NextContinuationToken>" + escape(last) + "</NextContinuationToken>" : "<NextMarker>" + escape(last) + "</NextMarker>";
            return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>"
                    + escape(bucket) + "</Name><Prefix>" + escape(prefix) + "</Prefix>" + version2 + nextPage + "<MaxKeys>" + maxKeys + "</MaxKeys>"
                    + (urlEncoded ? "<EncodingType>url</EncodingType>" : "") + "<IsTruncated>" + truncated + "</IsTruncated>" + contents
                    + "</ListBucketResult>");
        }
    }

    /** The app's own HTTP endpoints: thumbnails and account deletion. */
    static class Endpoints {
        static Reply handle(String host, HttpExchange exchange) throws Exception {
            if (host.equals("account-data.example")) {
                String phone = S3.query(exchange.getRequestURI().getRawQuery()).get("key");
                int removed = 0;
                for (Path bucket : listOrEmpty(data.resolve("s3"))) {
                    for (String tree : new String[]{"public/", "resized-public/"}) {
                        Path folder = bucket.resolve(tree + phone);
                        if (Files.isDirectory(folder)) {
                            try (Stream<Path> walk = Files.walk(folder)) {
                                for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                                    removed += Files.isRegularFile(path) ? 1 : 0;
                                    Files.delete(path);
                                }
                            }
                        }
                    }
                }
                boolean record = Files.deleteIfExists(AppSync.record("BackupAppUserInfo", phone));
                JsonObject reply = new JsonObject();
                reply.addProperty("key", phone);
                reply.addProperty("objectsDeleted", removed);
                reply.addProperty("recordDeleted", record);
                return new Reply(200, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8), Map.of());
            }
            String[] target = exchange.getRequestHeaders().getFirst("filePath").split(",", 2);
            Path original = S3.object(target[0], target[1]);
            String resizedKey = "resized-" + target[1];
            BufferedImage thumbnail;
            if (host.equals("video-thumbnails.example")) {
                resizedKey = resizedKey.substring(0, resizedKey.lastIndexOf('.')) + ".png";
                thumbnail = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = thumbnail.createGraphics();
                graphics.setColor(new Color(96, 96, 96));
                graphics.fillRect(0, 0, 160, 120);
                graphics.dispose();
            } else {
                BufferedImage image = Files.isRegularFile(original) ? ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(original))) : null;
                if (image == null) {
                    return new Reply(415, "text/plain", ("Not an image: " + target[1]).getBytes(StandardCharsets.UTF_8), Map.of());
                }
                double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
                int width = Math.max(1, (int) (image.getWidth() * scale));
                int height = Math.max(1, (int) (image.getHeight() * scale));
                thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = thumbnail.createGraphics();
                graphics.drawImage(image, 0, 0, width, height, null);
                graphics.dispose();
            }
            String format = resizedKey.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg";
            Path resized = S3.object(target[0], resizedKey);
            Files.createDirectories(resized.getParent());
            ImageIO.write(thumbnail, format, resized.toFile());
            return new Reply(200, "text/plain", ("Converted " + resizedKey).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static List<Path> listOrEmpty(Path folder) throws IOException {
            if (!Files.isDirectory(folder)) {
                return List.of();
            }
            try (Stream<Path> list = Files.list(folder)) {
                return list.toList();
            }
        }
    }
}
