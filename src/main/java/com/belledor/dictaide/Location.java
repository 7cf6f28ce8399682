/*
 * Holds an offset and a size as two public int fields.
 */
package com.belledor.dictaide;

class Location {
    public int offset;
    public int size;
}
