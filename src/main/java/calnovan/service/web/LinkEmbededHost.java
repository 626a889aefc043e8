package calnovan.service.web;

/*
 * Calnovan project
 */
public class LinkEmbededHost extends LinkNode {

    /**
     * Link node that carries only a name; name local prints as "EmbededHost[name=local]".
     */
    public LinkEmbededHost(final String name) {
        super(name);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("EmbededHost[name=").append(name).append("]");
        return buf.toString();
    }

}
