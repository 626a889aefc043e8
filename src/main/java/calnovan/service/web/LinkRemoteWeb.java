/*
 * Link node pointing at a remote web endpoint, together with a remote node name. url and
 * remoteNode stay null until their setters run, and toString prints both.
 */
package calnovan.service.web;

import java.net.URL;

public class LinkRemoteWeb extends LinkNode {

    private URL url = null;
    private String remoteNode;

    public LinkRemoteWeb(final String name) {
        super(name);
    }

    public void setRemoteNode(final String remoteNode) {
        this.remoteNode = remoteNode;
    }

    /**
     * Parses the text with java.net.URL. A malformed string throws IllegalArgumentException naming
     * this node and the bad text, with the parse error as cause, and leaves the previous url in
     * place.
     */
    public void setURL(final String url) {

        try {
            this.url = new URL(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid URL of RemoteWeb " + name + ": " + url, e);
        }
    }

    public URL getURL() {
        return this.url;
    }

    public String getRemoteNode() {
        return this.remoteNode;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("RemoteWeb[name=").append(name);
        buf.append(", node=").append(remoteNode);
        buf.append(":").append(url);
        buf.append("]");
        return buf.toString();
    }

}
