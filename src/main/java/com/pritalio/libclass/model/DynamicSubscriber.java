package com.pritalio.libclass.model;

/** A user in the page's dynamic subscribe list (1017). */
public class DynamicSubscriber {
    public int nodeId;
}
