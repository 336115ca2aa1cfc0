package com.valsalia.global;

/**
 * A value that stands for text; its toString() gives the text.
 */
public interface TextValue {
}
