/*
 * Link node naming a remote host and port. host stays null and port stays 0 until setHost runs.
 * toString gives, for example, "RemoteHost[name=a,host=srv:9000]".
 */
package calnovan.service.web;

public class LinkRemoteHost extends LinkNode {


    private String host = null;
    private int port;


    public LinkRemoteHost(final String name) {
        super(name);
    }
    /**
     * Sets both values together and does not check the host or the port range.
     */
    public void setHost(final String host,final int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("RemoteHost[name=").append(name);
        buf.append(",host=").append(host);
        buf.append(":").append(port);
        buf.append("]");
        return buf.toString();
    }
}
