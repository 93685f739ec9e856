package javax.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Enumeration;
import java.util.Vector;

/**
 * REMPLAÇANT (stand-in) de javax.comm.CommPortIdentifier (Java Communications API, non servie) :
 * liste les ports série de la machine via jSerialComm. Seuls les membres appelés par le programme existent.
 */
public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    private String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
        for (SerialPort port : SerialPort.getCommPorts()) {
            ports.add(new CommPortIdentifier(port.getSystemPortName()));
        }
        return ports.elements();
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getName() {
        return this.name;
    }
}
