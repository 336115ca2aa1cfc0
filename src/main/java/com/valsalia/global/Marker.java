/*
 * Empty interface with no members; implementing it only tags a type.
 */
package com.valsalia.global;

public interface Marker {
}
