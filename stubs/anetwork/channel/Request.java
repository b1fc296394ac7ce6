// Stand-in for the closed ANet SDK: a request to send.
package anetwork.channel;

import java.util.List;
import java.util.Map;

public interface Request {
    String getUrl();

    void addHeader(String name, String value);

    Map<String, String> getHeaders();

    void setParams(List<Param> params);

    List<Param> getParams();

    void setConnectTimeout(int ms);

    int getConnectTimeout();

    void setReadTimeout(int ms);

    int getReadTimeout();

    void setRetryTime(int times);

    void setFollowRedirects(boolean follow);

    boolean getFollowRedirects();
}
