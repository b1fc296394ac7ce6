// Stand-in for the closed ANet SDK: sends requests.
package anetwork.channel;

public interface Network {
    Response syncSend(Request request, Object context);
}
