// Stand-in for the host server's SDK: the view has answered the request already; stop.
package com.bralatix.sdk.view;

public class ViewCompleteException extends RuntimeException {}
