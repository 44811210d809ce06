// Stand-in for the MDM server the app enrolls with and syncs against (the real one can't be had here).
// Plain HTTP on 127.0.0.1, answering from what the device sent and from the data files in stubs/server/data;
// the app files and icons the configuration names are served from stubs/server/data/files.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MdmServer {
    private static final String BASE_PATH = "/mdm/";
    private static final String API_PATH = BASE_PATH + "Api/Clients/v2/RovaClient/";
    private static final String BAD_DEVICE = "Invalid device or bad request";
    private static final List<String> PLAIN = Arrays.asList("Register", "GetEncryptionKey", "GetGcmProjectID");
    private static final List<String> KEYED = Arrays.asList("CheckIn", "GetConfiguration", "PostData",
            "PostEncryptedDataBase", "GetAFWUser", "UpdateAFWApplications");

    private final File dataDir;
    private final Gson gson = new Gson();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> queued = new HashMap<>();
    private final Map<String, Set<String>> issued = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, List<JsonObject>> posted = new HashMap<>();
    private final Map<String, List<JsonObject>> requests = new HashMap<>();
    private HttpServer server;

    public MdmServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        MdmServer mdm = new MdmServer(new File("stubs/server/data"));
        mdm.start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println(mdm.getBaseUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(API_PATH, this::handle);
        server.createContext(BASE_PATH, this::serveFile);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    // ##### Test API #####

    public synchronized String queueCommand(String deviceUuid, int commandId, String parameter) {
        JsonObject command = new JsonObject();
        String guid = UUID.randomUUID().toString();
        command.addProperty("CommandGUID", guid);
        command.addProperty("DeviceCommandsID", commandId);
        command.addProperty("CommandParameter", parameter);
        queued.computeIfAbsent(deviceUuid, k -> new ArrayList<>()).add(command);
        issued.computeIfAbsent(deviceUuid, k -> new LinkedHashSet<>()).add(guid);
        return guid;
    }

    /** Queues for the single registered device. */
    public synchronized String queueCommand(int commandId, String parameter) {
        if (keys.size() != 1) {
            throw new IllegalStateException("Registered devices: " + keys.keySet());
        }
        return queueCommand(keys.keySet().iterator().next(), commandId, parameter);
    }

    /** The PostData payloads (and PostEncryptedDataBase's PostDataRequest) the device posted, oldest first. */
    public synchronized List<JsonObject> getPosted(String deviceUuid) {
        return new ArrayList<>(posted.getOrDefault(deviceUuid, new ArrayList<>()));
    }

    /** Every request of that type, oldest first: the plain body, or the decrypted payload. */
    public synchronized List<JsonObject> getRequests(String requestType) {
        return new ArrayList<>(requests.getOrDefault(requestType, new ArrayList<>()));
    }

    public synchronized String getKey(String deviceUuid) {
        return keys.get(deviceUuid);
    }

    public synchronized Set<String> getRegisteredDevices() {
        return new LinkedHashSet<>(keys.keySet());
    }

    // ##### HTTP #####

    private void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestURI().getPath().substring(API_PATH.length());
        int status = 200;
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestMethod().equals("POST") || !(PLAIN.contains(type) || KEYED.contains(type))) {
                status = 404;
                reply = "No such request: " + exchange.getRequestMethod() + " " + type;
            } else {
                synchronized (this) {
                    reply = answer(type, JsonParser.parseString(body).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            System.err.println("MdmServer " + type + ": " + e);
            status = 400;
            reply = BAD_DEVICE;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A file the configuration names (an app's FilePath or IconFilePath), by its path under the base address. */
    private void serveFile(HttpExchange exchange) throws IOException {
        File root = new File(dataDir, "files").getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath().substring(BASE_PATH.length())).getCanonicalFile();
        boolean found = exchange.getRequestMethod().equals("GET") && file.isFile() && file.toPath().startsWith(root.toPath());
        byte[] bytes = found ? Files.readAllBytes(file.toPath()) : "No such file".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String type, JsonObject in) throws Exception {
        JsonObject out = new JsonObject();
        out.addProperty("ResultCode", 0);
        if (PLAIN.contains(type)) {
            record(type, in);
            if (type.equals("Register")) {
                register(in, out);
            } else if (type.equals("GetGcmProjectID")) {
                out.addProperty("GcmProjectID", str(read("configuration.json").getAsJsonObject("Company"), "GoogleProjectID"));
            } else if (keys.containsKey(str(in, "DeviceUUID"))) {
                out.addProperty("EncryptionKey", keys.get(str(in, "DeviceUUID")));
            } else {
                fail(out, 7, "Device is not registered.");
            }
            return gson.toJson(out);
        }

        String uuid = str(in, "DeviceUUID");
        String key = keys.get(uuid);
        if (key == null) {
            throw new IllegalArgumentException("Unknown device " + uuid);
        }
        JsonObject payload = type.equals("PostEncryptedDataBase") ? in.getAsJsonObject("PostDataRequest")
                : JsonParser.parseString(crypt(Cipher.DECRYPT_MODE, str(in, "EncryptedRequestItem"), key)).getAsJsonObject();
        record(type, payload);
        JsonObject config = read("configuration.json");
        switch (type) {
            case "CheckIn":
                out.add("EnrollmentPolicyResult", enrollmentResult(devices.get(uuid)));
                out.add("IssuedDeviceCommands", gson.toJsonTree(queued.getOrDefault(uuid, new ArrayList<>())));
                out.addProperty("BaseServerUrl", getBaseUrl());
                queued.remove(uuid);
                break;
            case "GetConfiguration":
                config.remove("AndroidWorkUser");
                config.remove("EnrollmentPolicy");
                config.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
                break;
            case "GetAFWUser":
                if (config.has("AndroidWorkUser")) {
                    out.add("AndroidWorkUser", config.get("AndroidWorkUser"));
                } else {
                    fail(out, 7, "No Android Work user.");
                }
                break;
            case "UpdateAFWApplications":
                updateAfwApplications(payload, config.getAsJsonArray("Applications"), out);
                break;
            default:
                posted.computeIfAbsent(uuid, k -> new ArrayList<>()).add(payload);
                JsonArray processed = new JsonArray();
                for (String list : new String[]{"IssuedCommands", "Logs"}) {
                    for (JsonElement item : array(payload, list)) {
                        String guid = str(item.getAsJsonObject(), "CommandGUID");
                        if (issued.getOrDefault(uuid, new LinkedHashSet<>()).contains(guid)) {
                            JsonObject done = new JsonObject();
                            done.addProperty("CommandGUID", guid);
                            processed.add(done);
                        }
                    }
                }
                out.add("ProcessedCommands", processed);
        }
        return crypt(Cipher.ENCRYPT_MODE, gson.toJson(out), key);
    }

    private void register(JsonObject in, JsonObject out) throws IOException {
        JsonObject user = in.getAsJsonObject("UserProperties");
        String userId = str(user, "UserID");
        JsonObject device = in.getAsJsonObject("DeviceProperties");
        String uuid = str(device, "DeviceUUID");
        JsonElement password = read("credentials.json").get(userId == null ? "" : userId);
        JsonObject policyResult = enrollmentResult(device);
        if (password == null || !password.getAsString().equals(str(user, "Password"))) {
            fail(out, 3, "The user ID or password is incorrect.");
        } else if (uuid == null || uuid.isEmpty()) {
            fail(out, 2, "DeviceProperties.DeviceUUID is missing.");
        } else if (!policyResult.get("Result").getAsBoolean()) {
            fail(out, 4, "The device does not meet the enrollment policy.");
            out.add("EnrollmentPolicyResult", policyResult);
        } else {
            devices.put(uuid, device);
            keys.putIfAbsent(uuid, UUID.randomUUID().toString());
            JsonObject company = read("configuration.json").getAsJsonObject("Company");
            out.addProperty("UserID", userId);
            out.addProperty("DeviceUUID", uuid);
            out.addProperty("AndroidWorkEnabled", company != null && company.has("AndroidWorkEnabled")
                    && company.get("AndroidWorkEnabled").getAsBoolean());
            out.add("EnrollmentPolicyResult", policyResult);
        }
    }

    private void updateAfwApplications(JsonObject payload, JsonArray apps, JsonObject out) {
        Set<Integer> sysIds = new LinkedHashSet<>();
        Set<String> identifiers = new LinkedHashSet<>();
        for (JsonElement app : apps == null ? new JsonArray() : apps) {
            sysIds.add(app.getAsJsonObject().get("SysID").getAsInt());
            identifiers.add(str(app.getAsJsonObject(), "Identifier"));
        }
        JsonArray installed = new JsonArray();
        for (JsonElement sysId : array(payload, "ListInstall")) {
            JsonObject result = new JsonObject();
            result.addProperty("SysID", sysId.getAsInt());
            result.addProperty("State", sysIds.contains(sysId.getAsInt()) ? 2 : 3);
            installed.add(result);
        }
        JsonArray removed = new JsonArray();
        for (JsonElement identifier : array(payload, "ListRemove")) {
            JsonObject result = new JsonObject();
            result.addProperty("Identifier", identifier.getAsString());
            result.addProperty("Successful", identifiers.contains(identifier.getAsString()));
            removed.add(result);
        }
        out.add("ListInstallResults", installed);
        out.add("ListRemoveResults", removed);
    }

    // ##### Helpers #####

    private void record(String type, JsonObject request) {
        requests.computeIfAbsent(type, k -> new ArrayList<>()).add(request);
    }

    private JsonObject read(String name) throws IOException {
        // Lenient parsing, so the files may begin with a comment.
        try (Reader reader = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * The configuration's EnrollmentPolicy checked against the properties the device registered
     * with: one failure item (EnrollmentPolicyFailure's number and a message) for each rule it
     * breaks. An empty or missing list of manufacturers or models allows any.
     */
    private JsonObject enrollmentResult(JsonObject device) throws IOException {
        JsonObject policy = read("configuration.json").getAsJsonObject("EnrollmentPolicy");
        JsonArray failures = new JsonArray();
        if (policy != null) {
            String sdk = str(device, "OSVersionSDK");
            if (policy.has("MinimumOSVersionSDK") && (sdk == null || Integer.parseInt(sdk) < policy.get("MinimumOSVersionSDK").getAsInt())) {
                failure(failures, 2, "Android SDK " + sdk + " is below the minimum SDK " + policy.get("MinimumOSVersionSDK").getAsInt() + ".");
            }
            if (!allowed(policy, "AllowedManufacturers", str(device, "Manufacturer"))) {
                failure(failures, 3, "Devices made by " + str(device, "Manufacturer") + " are not allowed.");
            }
            if (!allowed(policy, "AllowedModels", str(device, "ModelName"))) {
                failure(failures, 4, "The model " + str(device, "ModelName") + " is not allowed.");
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("Result", failures.size() == 0);
        result.add("FailureItems", failures);
        return result;
    }

    private static boolean allowed(JsonObject policy, String list, String value) {
        JsonArray values = array(policy, list);
        for (JsonElement allowed : values) {
            if (allowed.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return values.size() == 0;
    }

    private static void failure(JsonArray failures, int type, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("FailureType", type);
        item.addProperty("FailureMessage", message);
        failures.add(item);
    }

    private static void fail(JsonObject out, int resultCode, String message) {
        out.addProperty("ResultCode", resultCode);
        out.addProperty("ResultMessage", message);
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? new JsonArray() : value.getAsJsonArray();
    }

    /** AES-256-CBC, key SHA-256(UTF-8 secret), zero IV, PKCS7 padding, Base64 text: as the client's AesCrypto. */
    static String crypt(int mode, String text, String secret) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
