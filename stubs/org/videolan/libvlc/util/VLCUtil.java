/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: the CPU's description, which the real library reads
 * from the device; none is known here. */
package org.videolan.libvlc.util;

public class VLCUtil {
    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        public float frequency;
        public int processors;
        public float bogoMIPS;
    }

    /**
     * Null here, unlike libVLC.
     */
    public static MachineSpecs getMachineSpecs() {
        return null;
    }
}
