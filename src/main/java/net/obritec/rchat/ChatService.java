/*
 * Turns each of four chat operations into one call to a service method. call joins the name/value
 * pairs into a URL-encoded form, WebClient.post sends it to SERVICE_URL plus the method name, and
 * X2JParser picks the Result elements out of the XML text. Only the first Result is returned. A
 * non-200 status, or an answer without any Result, gives null, which callers must check before
 * reading Successful or Value.
 */
package net.obritec.rchat;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import net.obritec.rchat.lib.utils.X2JParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat web service: each call posts its parameters as a form and answers the Result object
 * ({Successful, Value}) of the service's XML answer, or null when there is none.
 */
public class ChatService {

    /**
     * The method name is appended straight after this, so it must end in a slash.
     */
    private static final String SERVICE_URL = "http://files.example/version2/ChatService.asmx/";

    public JSONObject Register(String chatterId, String deviceId, String regId, String deviceModel,
            String os, String appVersion) throws Exception {
        return call("Register", "chatterId", chatterId, "deviceId", deviceId, "regId", regId,
                "deviceModel", deviceModel, "os", os, "appVersion", appVersion);
    }

    public JSONObject StartChat(String chatterId, int country, int female, int seekingCountry,
            int seekingFemale) throws Exception {
        return call("StartChat", "chatterId", chatterId, "country", country, "female", female,
                "seekingCountry", seekingCountry, "seekingFemale", seekingFemale);
    }

    public JSONObject EndChat(String chatterId, int chatId) throws Exception {
        return call("EndChat", "chatterId", chatterId, "chatId", chatId);
    }

    public JSONObject SendMessage(String matchId, String message) throws Exception {
        return call("SendMessage", "matchId", matchId, "message", message);
    }

    /**
     * namesAndValues must hold name, value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name. Example: ("chatterId", "a b", "chatId", 3)
     * gives chatterId=a+b&chatId=3. A null value is sent as an empty field, and names are not
     * encoded.
     */
    private JSONObject call(String method, Object... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
        }
        FileUploadResult answer = WebClient.post(SERVICE_URL + method,
                "application/x-www-form-urlencoded",
                new ByteArrayInputStream(form.toString().getBytes("UTF-8")));
        JSONArray results = answer.isSuccess ? X2JParser.parse("Result", answer.data) : new JSONArray();
        return results.length() > 0 ? results.getJSONObject(0) : null;
    }
}
