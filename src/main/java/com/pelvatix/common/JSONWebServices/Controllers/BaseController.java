/*
 * Sends one JSON request model to the server by HTTP POST and turns the reply into a typed
 * response model. sendRequest serializes the request with the configured Gson and builds the URL
 * from the protocol, host, port and path fields that a subclass sets. It then posts the body and
 * reads the reply using the charset from the Content-Type header. For the two keyed request kinds
 * it decodes the reply with the request's key, then picks the model class by request type. Every
 * outcome is packed into a Result, and subclasses turn failed Results into exceptions through
 * getNewExceptionFromResult.
 */
package com.pelvatix.common.JSONWebServices.Controllers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvatix.common.JSONWebServices.Enums.RequestType;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.BaseRequest;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.EncryptedRequest;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.PostDataUnEncrypted;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.AFWAppManageResponse;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.BaseResponse;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.CheckIn;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetAFWUser;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetConfiguration;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetEncryptionKey;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetGcmProjectID;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.PostData;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.Register;
import com.pelvatix.common.JSONWebServices.Utilities.EncryptedRequestItemTypeAdapter;
import com.pelvatix.common.JSONWebServices.Utilities.Encryption;
import com.pelvatix.common.JSONWebServices.Utilities.Parser;
import com.pelvatix.common.Logger;
import com.pelvatix.common.PolicyRegistry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

public class BaseController {
    private static final String TAG = "BaseController";
    /**
     * Relative API prefix placed after _serverPath. sendRequest can overwrite it with _newbaseApi,
     * and once changed it stays changed for every later request on this instance.
     */
    protected String _baseApi = "Api/Clients/v2/RovaClient/";
    protected String _newbaseApi = "emm/Api/Clients/v2/RovaClient/";
    protected String _serverProtocol;
    protected String _serverHost;
    protected int _serverPort;
    /**
     * Joined directly in front of the API prefix in the URL's file part. sendRequest calls
     * toLowerCase on this and on _serverHost, so both need values before the first request.
     */
    protected String _serverPath;
    /**
     * Serializes every outgoing request, with the EncryptedRequestItemTypeAdapter factory
     * registered so the types it covers are written through it.
     */
    protected Gson _gson = new GsonBuilder()
            .registerTypeAdapterFactory(new EncryptedRequestItemTypeAdapter())
            .create();

    /**
     * Maps the request type to the class the reply is parsed into. PostData and
     * PostEncryptedDataBase share one class. Any type not listed throws, which sendRequest catches
     * and reports as a failed Result.
     */
    private static BaseResponse deserializeResponse(String response, RequestType type) throws Exception {
        BaseResponse returnValue;

        switch (type) {
            case CheckIn:
                returnValue = Parser.deserializeJSON(response, CheckIn.class);
                break;
            case GetConfiguration:
                returnValue = Parser.deserializeJSON(response, GetConfiguration.class);
                break;
            case Register:
                returnValue = Parser.deserializeJSON(response, Register.class);
                break;
            case GetGcmProjectID:
                returnValue = Parser.deserializeJSON(response, GetGcmProjectID.class);
                break;
            case PostData:
            case PostEncryptedDataBase:
                returnValue = Parser.deserializeJSON(response, PostData.class);
                break;
            case GetEncryptionKey:
                returnValue = Parser.deserializeJSON(response, GetEncryptionKey.class);
                break;
            case GetAFWUser:
                returnValue = Parser.deserializeJSON(response, GetAFWUser.class);
                break;
            case UpdateAFWApplications:
                returnValue = Parser.deserializeJSON(response, AFWAppManageResponse.class);
                break;
            default:
                throw new Exception("Failed to deserialize json string.");
        }

        return returnValue;
    }

    /**
     * Retrieves the charset from the headers.
     *
     * @return charset
     */
    private static String getContentCharSet(final URLConnection conn) {

        // The header is lowercased and split on semicolons, and a charset is only looked for when
        // there are at least two fields. For "application/json; charset=UTF-8" the second field
        // splits on "=" into " charset" and "utf-8", so "utf-8" is returned. A bare
        // "application/json" or a missing header gives null.
        if (conn == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        if (conn.getContentType() != null) {
            String contentType = conn.getContentType()
                    .trim()
                    .toLowerCase();

            if (contentType.length() > 0) {
                String[] fields = contentType.split(";");
                if (fields.length > 1) {
                    for (String e : fields) {
                        if (e.trim()
                                .startsWith("charset")) {
                            String[] values = e.split("=");
                            if (values.length == 2 && values[0].trim()
                                    .equals("charset")) {
                                return values[1].trim();
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds the exception a caller throws for a failed Result, holding the status, the raw
     * response text and the cause's message if there is one. When no cause was recorded, as after
     * a non-200 reply, it first stores in the Result a new Exception whose message is the status
     * code, so the returned exception always has a cause.
     */
    protected static Exception getNewExceptionFromResult(Result result) {
        String message = "";
        message += "HttpStatus: " + result.HttpStatus + "\n";
        message += "ResponseString: " + result.ResponseString + "\n";
        if (result.Exception != null) {
            message += "Exception: " + result.Exception.getMessage();
        } else {
            result.Exception = new Exception(String.valueOf(result.HttpStatus), null);
        }

        return new Exception(message, result.Exception);
    }

    /**
     * Reads the whole stream into a string with the given charset name. A null stream gives an
     * empty string, and a null charset falls back to the platform default. The reader is not
     * closed here; callers close the stream afterwards.
     */
    private static String getResponseBody(InputStream in, String encoding) throws IOException {
        if (in == null) {
            return "";
        }

        if (encoding == null) {
            encoding = Charset.defaultCharset().toString();
        }

        StringBuilder out = new StringBuilder();
        Reader reader = new InputStreamReader(in, encoding);

        try {
            char[] buffer = new char[1024];
            int rsz;
            while ((rsz = reader.read(buffer)) != -1) {
                out.append(buffer, 0, rsz);
            }
        } catch (IOException ex) {
            throw new IOException(ex);
        }

        return out.toString();
    }

    /**
     * Does not throw: Successful starts false and is set true only after the reply is read,
     * decoded and deserialized. Each failure returns with Exception set, except a non-200 reply,
     * which leaves Exception null and carries the status and text instead.
     */
    protected Result sendRequest(BaseRequest request) {
        Result result = new Result();
        result.Successful = false;

        try {

            // Serializing with the runtime class includes the subclass's fields, not only those
            // declared on BaseRequest.
            String jsonRequestModelString = _gson.toJson(request, request.getClass());

            if (PolicyRegistry.logger != null) {
                PolicyRegistry.logger.log(TAG, Logger.LogLevel.Verbose, jsonRequestModelString);
            }

            //if not any of them -> in new base

            if (_serverPath.toLowerCase().contains("emm") || !_serverHost.toLowerCase().contains("provider.example")) {
                // unchanged
            } else {
                _baseApi = _newbaseApi;
            }
            String apiPath = _baseApi + request.GetRequestType().toString();
            // A port of -1, which URL.getPort gives when the server URL names none, makes the URL
            // use the protocol's default port. Example: path /emm plus the unchanged base and a
            // request type whose string form is CheckIn gives
            // /emm/Api/Clients/v2/RovaClient/CheckIn.
            URL url = new URL(_serverProtocol, _serverHost, _serverPort, _serverPath + apiPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // 60000 ms, which is a 60 s limit on establishing the connection and on each wait for
            // the answer.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // The body is written after connect, and getResponseCode below then waits for the
            // reply. An empty JSON string sends no body.
            connection.connect();

            if (jsonRequestModelString.length() > 0) {
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                try {
                    writer.write(jsonRequestModelString);
                    writer.flush();
                    writer.close();
                } catch (Exception ex) {
                    result.Exception = ex;
                    return result;
                }
            }

            result.HttpStatus = connection.getResponseCode();

            if (result.HttpStatus == HttpURLConnection.HTTP_OK) /* 200 */ {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    // The charset comes from this reply's Content-Type header, with the platform
                    // default when the header names none.
                    result.ResponseString = getResponseBody(in, getContentCharSet(connection));
                    in.close();
                } catch (Exception e) {
                    result.Exception = e;
                    return result;
                }

                // Logs the raw reply, before any decoding.
                if (PolicyRegistry.logger != null) {
                    PolicyRegistry.logger.log(TAG, Logger.LogLevel.Verbose, result.ResponseString);
                }

                // Only these two request kinds have the reply decoded with their own key before
                // parsing; all other replies are parsed as received.
                if (request instanceof EncryptedRequest) {
                    result.ResponseString = Encryption.decodeResponse(
                            result.ResponseString,
                            ((EncryptedRequest) request).GetEncryptionKey());
                } else if (request instanceof PostDataUnEncrypted) {
                    result.ResponseString = Encryption.decodeResponse(
                            result.ResponseString,
                            ((PostDataUnEncrypted) request).GetEncryptionKey());
                }

                result.ResponseModel = deserializeResponse(result.ResponseString, request.GetRequestType());
                result.Successful = true;
            } else {
                // For non-200 statuses the error stream is read, and ResponseString is prefixed
                // with the URL and the request JSON so the exception text built from it shows what
                // was sent. Successful stays false.
                InputStream in = new BufferedInputStream(connection.getErrorStream());
                try {
                    String correctEncoding = getContentCharSet(connection);

                    result.ResponseString = url.toString() + "\n";
                    result.ResponseString += jsonRequestModelString + "\n";
                    result.ResponseString += getResponseBody(in, correctEncoding);
                    in.close();
                } catch (Exception e) {
                    result.Exception = e;
                    return result;
                }
            }
        } catch (Exception e) {
            // Catches failures from building the URL, connecting, reading the status, decoding and
            // deserializing, so they end up in the Result rather than reaching the caller.
            Log.e(TAG, e.getMessage(), e);
            result.Exception = e;
        }

        return result;
    }

    /**
     * Inner non-static class, so each Result belongs to a BaseController instance. Its public
     * fields are filled in by sendRequest and read by the subclass call methods.
     */
    public class Result {
        /**
         * Exception problem that caused failure.
         */
        public Exception Exception;
        /**
         * The HttpStatus if one is available.
         */
        public int HttpStatus;
        /**
         * The response model from the server.
         */
        public BaseResponse ResponseModel;
        /**
         * The raw response string from the server.
         */
        public String ResponseString;
        /**
         * Success/Failure indicator. True if the request was successful.
         */
        public boolean Successful;

        public Result() {
        }
    }
}
