package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.OttLog;

/**
 * Delivers the total duration on the callback executor. It has the same stop check as the send
 * methods, and the listener is read when it runs.
 */
final class ProxyErrorReporter$7 implements Runnable
{
    final int m3u8key;
    final double totalDuration;

    ProxyErrorReporter$7(int m3u8key, double totalDuration)
    {
        this.m3u8key = m3u8key;
        this.totalDuration = totalDuration;
    }

    @Override
    public void run()
    {
        try
        {
            // Keys <= 0 skip the running check.
            if ((m3u8key > 0) && !M3u8Data.isRunning(m3u8key))
            {
                OttLog.debug("LocalServerHelp", "sendOnDuration server has stop.");
                return;
            }
            if (ProxyErrorReporter.listener != null)
            {
                ProxyErrorReporter.listener.onDuration(totalDuration);
                OttLog.debug("LocalServerHelp", "sendOnDuration totalDuration : " + totalDuration);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
