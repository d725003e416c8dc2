// Stand-in for the host server's SDK: the configuration of a configured element (its settings).
package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import java.util.Properties;

public class Configuration extends Properties implements GetProperty {}
