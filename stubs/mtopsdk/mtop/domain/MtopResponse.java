// Stand-in for the closed MTOP gateway SDK: a gateway answer, its return code and data.
package mtopsdk.mtop.domain;

import org.json.JSONObject;

public class MtopResponse {
    private final String api;
    private final String retCode;
    private final String retMsg;
    private final JSONObject data;

    public MtopResponse(String api, String retCode, String retMsg, JSONObject data) {
        this.api = api;
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.data = data;
    }

    public String getApi() {
        return api;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public JSONObject getDataJsonObject() {
        return data;
    }

    public boolean isApiSuccess() {
        return "SUCCESS".equals(retCode);
    }

    @Override
    public String toString() {
        return "MtopResponse{api=" + api + ", retCode=" + retCode + ", retMsg=" + retMsg + ", data=" + data + "}";
    }
}
