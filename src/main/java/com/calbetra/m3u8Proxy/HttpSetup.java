/*
 * Configures the shared HTTP stack. setupHttpClient2 turns on debug mode, maps several media host
 * names to fixed addresses in HttpDnsLookupHelper, then builds an OkHttp client that resolves
 * hosts through that helper and installs it as the request manager's default. setHttpDnsHost
 * separately hands one host to the HTTP DNS component and skips a repeat of the last host. initAll
 * is the entry point and runs only the client setup.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.OttLog;
import com.yunos.tv.common.http.HttpDnsLookupHelper;
import com.yunos.tv.common.http.HttpRequestManager;

import com.yunos.tv.common.utils.DebugConfig;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.OkHttpClient;

public class HttpSetup
{
	public static void setupHttpClient2(Context context)
	{
		OttLog.debug("initExtraLib", "setupHttpClient() - context:" + context);
		{
			// The domain entries are added before the client that uses this helper for DNS is
			// built.
			DebugConfig.setDebug(true);
			
			HttpDnsLookupHelper.addDomainMap("ups-pre.media.example", "203.0.113.10");
			HttpDnsLookupHelper.addDomainMap("ups.pre.media.example", "203.0.113.10");
			
			HttpDnsLookupHelper.addDomainMap("ups-beta.ott.media.example", "203.0.113.10");
			HttpDnsLookupHelper.addDomainMap("m3u8-na61-pre.media.example", "203.0.113.10");
			
			HttpDnsLookupHelper.addDomainMap("ups-beta-prepub.media.example", "203.0.113.10");
			HttpDnsLookupHelper.addDomainMap("m3u8-na62-pre3.media.example", "203.0.113.10");
		}
		// Any failure while building or installing the client is logged and swallowed, so callers
		// never see an exception from setup.
		try {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			
			// Host lookups of the new client are delegated to HttpDnsLookupHelper.
			builder.dns(new HttpDnsLookupHelper(context, true));
			
			HttpRequestManager.resetHttpClient();
			HttpRequestManager.setDefaultHttpClient(builder.build());
			
			OttLog.debug("initExtraLib", "setupHttpClient()");
		} catch (Exception e) {
			OttLog.debug("initExtraLib", "setupHttpClient() - caught exception:" + e);
			e.printStackTrace();
		}
	}
	
    private static String lastHost = "";
    public static void setHttpDnsHost(String host)
    {
        try 
        {
            // A null or empty host is ignored and leaves lastHost as it was; the same host twice
            // in a row is a no-op.
            if (!TextUtils.isEmpty(host) && !host.equals(lastHost))
                {
                    // lastHost is updated before the registration calls, so if they throw, a later
                    // call with the same host is skipped rather than retried.
                    lastHost = host;
                    com.spdu.httpdns.b.a().a(com.calbetra.m3u8Proxy.AppContext.context);
                    com.spdu.httpdns.b.a().turnOnPersistenceStorage();
                    String[] hosts = { host };
                    ArrayList<String> list = new ArrayList<String>();
                    list.addAll(Arrays.asList(hosts));
                    com.spdu.httpdns.b.a().a(list);
                }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    public static void initAll(Context context)
    {
    	setupHttpClient2(context);
    }

}
