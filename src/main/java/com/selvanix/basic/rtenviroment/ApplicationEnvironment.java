package com.selvanix.basic.rtenviroment;

/**
 * The running application's environment, held by EnvironmentHolder.
 */
public class ApplicationEnvironment {
}
