package com.youku.playerservice;

public final class R {

	public static final class string {
		/**
		 * The app name.
		 */
		public static final int app_name = 0x7f0d0022;
		/**
		 * Download task channel name.
		 */
		public static final int yks_download_notification_channel_name = 0x7f0d04df;
	}
}
