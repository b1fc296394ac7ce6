// Stand-in for the closed ANet SDK's parameter class (obfuscated name): a key and a value.
package anetwork.channel.entity;

import anetwork.channel.Param;

public class f implements Param {
    private final String key;
    private final String value;

    public f(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
