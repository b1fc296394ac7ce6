package com.youku.playerservice.data.request;

/**
 * A network proxy for video-info requests; a request without one goes direct.
 */
public class UpsProxyInfo {
}
