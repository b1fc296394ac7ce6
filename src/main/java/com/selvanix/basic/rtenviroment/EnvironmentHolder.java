package com.selvanix.basic.rtenviroment;

public class EnvironmentHolder {
    public static final ApplicationEnvironment environment = new ApplicationEnvironment();
}
