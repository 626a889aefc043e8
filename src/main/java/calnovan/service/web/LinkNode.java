/*
 * Base link node holding a name, which subclasses read directly when printing.
 */
package calnovan.service.web;

public class LinkNode {

    protected String name = "";

    public LinkNode(final String name) {
        this.name = name;
    }

    public String getName(){
        return name;
    }

}
