/*
 * Points the shared request code at one server and offers one typed call per server operation. A
 * constructor fills the protocol, host, port and path fields, either from a full URL or from
 * separate parts. Each call method returns null for a null request and otherwise sends it through
 * sendRequest. On success it casts the response model to the type deserializeResponse chose for
 * that request type; on failure it throws the exception built from the Result.
 */
package com.pelvatix.common.JSONWebServices.Controllers;

import android.text.TextUtils;

import com.pelvatix.common.ConfigConstants;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.AFWAppManageRequest;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.PostDataUnEncrypted;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.AFWAppManageResponse;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.CheckIn;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetAFWUser;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetConfiguration;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetEncryptionKey;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetGcmProjectID;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.PostData;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.Register;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.SneakyThrows;

public class RovaClientController extends BaseController {

    public RovaClientController(String fullServerUrl) throws MalformedURLException {
        if (TextUtils.isEmpty(fullServerUrl)) {
            fullServerUrl = ConfigConstants.DEFAULT_SERVER_URL;
        }

        URL url = new URL(fullServerUrl);
        _serverPath = "";
        _serverProtocol = url.getProtocol();
        _serverHost = url.getHost();
        // A path that is empty or just "/" leaves _serverPath empty, so the API prefix follows the
        // host with no path in front of it.
        if (!TextUtils.isEmpty(url.getPath()) && url.getPath().compareTo("/") != 0) {
            _serverPath = url.getPath();        // in case its not "/" followed by the path after the slash
        }
        _serverPort = url.getPort();
    }

    /**
     * The port follows URL's convention, so -1 selects the protocol's default port.
     */
    public RovaClientController(String serverProtocol, String serverHost, int serverPort) {
        _serverProtocol = serverProtocol;
        _serverHost = serverHost;
        _serverPort = serverPort;
    }

    /**
     * A null request returns null without any network call. A failed Result becomes an exception
     * carrying the HTTP status and response text.
     */
    public CheckIn CheckIn(com.pelvatix.common.JSONWebServices.Models.RequestModels.CheckIn request) throws Exception {
        if (request == null) {
            return null;
        }

        Result result = sendRequest(request);

        if (result.Successful) {
            return (CheckIn) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    @SneakyThrows
    public GetConfiguration GetConfiguration(com.pelvatix.common.JSONWebServices.Models.RequestModels.GetConfiguration request) {

        if (request == null) {
            return null;
        }

        Result result = sendRequest(request);

        if (result.Successful) {
            return (GetConfiguration) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    public GetAFWUser GetAFWUser(com.pelvatix.common.JSONWebServices.Models.RequestModels.GetAFWUser request) throws Exception {
        if (request == null) {
            return null;
        }

        Result result = sendRequest(request);

        if (result.Successful) {
            return (GetAFWUser) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    /**
     * The cast holds when the request's type maps to AFWAppManageResponse in deserializeResponse,
     * which is the case for UpdateAFWApplications.
     */
    public AFWAppManageResponse GetAFWAppManage(AFWAppManageRequest request) throws Exception {
        if (request == null) {
            return null;
        }
        Result result = sendRequest(request);
        if (result.Successful) {
            return (AFWAppManageResponse) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    public GetGcmProjectID GetGcmProjectID(com.pelvatix.common.JSONWebServices.Models.RequestModels.GetGcmProjectID request) throws Exception {
        if (request == null) {
            return null;
        }

        Result result = sendRequest(request);

        if (result.Successful) {
            return (GetGcmProjectID) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    public GetEncryptionKey GetEncryptionKey(com.pelvatix.common.JSONWebServices.Models.RequestModels.GetEncryptionKey request) throws Exception {
        if (request == null) {
            return null;
        }

        Result result = sendRequest(request);

        if (result.Successful) {
            return (GetEncryptionKey) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    /**
     * The reply to a PostDataUnEncrypted request is decoded with that request's own key inside
     * sendRequest before it is parsed as PostData.
     */
    public PostData PostLogs(PostDataUnEncrypted postData) throws Exception {
        if (postData == null) {
            return null;
        }

        Result result = sendRequest(postData);

        if (result.Successful) {
            return (PostData) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    /**
     * Same flow as PostLogs but with the PostData request model; the reply is parsed as PostData
     * here too.
     */
    public PostData PostData(com.pelvatix.common.JSONWebServices.Models.RequestModels.PostData postData) throws Exception {
        if (postData == null) {
            return null;
        }

        Result result = sendRequest(postData);

        if (result.Successful) {
            return (PostData) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }

    /**
     * Returns the Register model parsed from the reply, or throws with the status and response
     * text when the call failed.
     */
    public Register Register(com.pelvatix.common.JSONWebServices.Models.RequestModels.Register request) throws Exception {
        if (request == null) {
            return null;
        }

        Result result = sendRequest(request);

        if (result.Successful) {
            return (Register) result.ResponseModel;
        } else {
            throw getNewExceptionFromResult(result);
        }
    }
}
