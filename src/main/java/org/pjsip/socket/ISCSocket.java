/*
 * Contract for a socket that sends len bytes and can be destroyed.
 */
package org.pjsip.socket;

public interface ISCSocket {
    void sendPacket(byte[] data, int len);
    void destroy();
}
