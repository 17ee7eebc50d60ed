package hd.hdmedia;

import hd.uuid.EthernetAddress;
import hd.uuid.Generators;
import hd.uuid.impl.TimeBasedGenerator;

class HDUuidHelper {

    private static HDUuidHelper _hdUuidHelper = new HDUuidHelper();

    public static HDUuidHelper getInstance() {
        return _hdUuidHelper;
    }

    private TimeBasedGenerator _gen;

    private HDUuidHelper() {
        _gen = Generators.timeBasedGenerator(EthernetAddress.fromInterface());
    }

    public String getUuidString() {
        return _gen.generate().toString();
    }
}
