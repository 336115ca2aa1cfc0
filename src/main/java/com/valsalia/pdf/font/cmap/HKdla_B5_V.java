/*
 * Implements g by returning the bytes that j.do__2 produces from a string literal.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class HKdla_B5_V implements g
{
@Override
public byte[] getData()
{
String data =
"";
return j.do__2(data);
}
}
