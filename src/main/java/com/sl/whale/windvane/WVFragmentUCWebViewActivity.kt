package com.sl.whale.windvane

/**
 * The web container screen that the webPage command opens.
 */
class WVFragmentUCWebViewActivity : WVFragmentWebViewActivity()
