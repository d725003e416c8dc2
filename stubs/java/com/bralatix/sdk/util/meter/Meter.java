// Stand-in for the host server's SDK: named timing meters (count and total time).
package com.bralatix.sdk.util.meter;

import com.bralatix.sdk.Resource;
import java.util.concurrent.atomic.LongAdder;

public final class Meter {
    public static final Meter extIdentityLookup = new Meter();
    public static final Meter extIdentityGetDetails = new Meter();
    public static final Meter extIdentityGetOrRetrieveDetails = new Meter();
    public static final Meter extIdentityRetrieveDetails = new Meter();
    public static final Meter extIdentityGetOrRetrieveMemberOf = new Meter();
    public static final Meter extIdentityRetrieveMemberOf = new Meter();
    public static final Meter extIdentityGetOrRetrieveMembers = new Meter();
    public static final Meter extIdentityRetrieveMembers = new Meter();
    public static final Meter extIdentityGetPicture = new Meter();
    public static final Meter extIdentityGetOrRetrievePicture = new Meter();
    public static final Meter extIdentityRetrievePictureMetadata = new Meter();
    public static final Meter extIdentityRetrievePicture = new Meter();

    private final LongAdder count = new LongAdder();
    private final LongAdder nanos = new LongAdder();

    public Timer getTimer() {
        return new Timer();
    }

    public final class Timer {
        /** Starts timing; closing the resource adds the time to the meter. */
        public Resource start() {
            long started = System.nanoTime();
            return () -> {
                count.increment();
                nanos.add(System.nanoTime() - started);
            };
        }
    }
}
