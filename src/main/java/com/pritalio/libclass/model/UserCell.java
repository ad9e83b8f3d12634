package com.pritalio.libclass.model;

/** A user named in the page's zoom (1013) and stage (1014) lists. */
public class UserCell {
    public int nodeId;
}
