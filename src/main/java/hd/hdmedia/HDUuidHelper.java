/*
 * Shared singleton that hands out time-based UUID strings from one generator, built when the class
 * loads.
 */
package hd.hdmedia;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;

class HDUuidHelper {

    private static HDUuidHelper _hdUuidHelper = new HDUuidHelper();

    public static HDUuidHelper getInstance() {
        return _hdUuidHelper;
    }

    private TimeBasedGenerator _gen;

    private HDUuidHelper() {
        // The generator uses a local network interface's Ethernet address as the node part.
        _gen = Generators.timeBasedGenerator(EthernetAddress.fromInterface());
    }

    public String getUuidString() {
        return _gen.generate().toString();
    }
}
