// Stand-in for the closed ANet SDK: a request parameter.
package anetwork.channel;

public interface Param {
    String getKey();

    String getValue();
}
