// Stand-in for the host server's SDK: an icon shown with a search result.
package com.bralatix.sdk;

public class Icon {}
