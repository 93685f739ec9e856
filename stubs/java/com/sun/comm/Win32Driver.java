package com.sun.comm;

/**
 * REMPLAÇANT (stand-in) du pilote Windows de la Java Communications API (non servie) :
 * les ports sont listés par javax.comm.CommPortIdentifier via jSerialComm, il n'y a rien à enregistrer.
 */
public class Win32Driver {

    public void initialize() {
    }
}
