/*
 * Translates between Paradox code-page numbers and Java charset names, and rewrites byte ranges in
 * place through lookup tables for the code pages that have one. codePageName and codePageId work
 * as a rough inverse pair, but several names map to one id, so a round trip may return a different
 * name.
 */
package com.valsalia.paradox;

import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

public class CodePages
{
  /**
   * These are the only two ids for which applyCharMap changes bytes; applyReverseCharMap acts on
   * DOS_CODE_PAGE alone.
   */
  public static final int DOS_CODE_PAGE = 850;
  public static final int WINDOWS_CODE_PAGE = 1252;

  /**
   * Returns null for id 0, a Cp-prefixed name for most listed ids and a specific name for the
   * rest. Any id not listed raises an SQLException with the code 786688.
   */
  public static final String codePageName(int codePageId)
    throws SQLException
  {
    switch (codePageId)
    {
    case 0:
      return null;
    case 37:
      return "Cp037";
    case 277:
    case 278:
    case 280:
    case 284:
    case 285:
    case 297:
    case 420:
    case 424:
    case 437:
    case 500:
    case 737:
    case 775:
    case 838:
    case 850:
    case 852:
    case 855:
    case 856:
    case 857:
    case 858:
    case 860:
    case 861:
    case 862:
    case 863:
    case 864:
    case 865:
    case 866:
    case 868:
    case 869:
    case 870:
    case 871:
    case 874:
    case 875:
    case 918:
    case 921:
    case 922:
    case 930:
    case 933:
    case 935:
    case 937:
    case 939:
    case 942:
    case 943:
    case 948:
    case 949:
    case 964:
    case 970:
    case 1006:
    case 1025:
    case 1026:
    case 1046:
    case 1097:
    case 1098:
    case 1112:
    case 1122:
    case 1123:
    case 1124:
    case 1140:
    case 1141:
    case 1142:
    case 1143:
    case 1144:
    case 1145:
    case 1146:
    case 1147:
    case 1148:
    case 1149:
    case 1250:
    case 1251:
    case 1252:
    case 1253:
    case 1254:
    case 1255:
    case 1256:
    case 1257:
    case 1258:
    case 1381:
    case 1383:
    case 33722:
      return "Cp" + codePageId;
    case 592:
      return "ISO8859-2";
    case 620:
    case 895:
      return "Cp" + codePageId;
    case 932:
      return "MS" + codePageId;
    case 936:
      return "GBK";
    case 950:
      return "Big5_HKSCS";
    case 10000:
      return "MacSymbol";
    case 10006:
      return "MacGreek";
    case 10007:
      return "KOI8_R";
    case 10029:
      return "MacCentralEurope";
    }
    throw SQLState.SQLException("Paradox driver doesn't know what's the meaning of codePageID " + codePageId + ". Please email support@vendor.example a paradox sample file and tell him what's your local charset for support.", 786688);
  }

  /**
   * Null yields 0, and each exactly matched name returns its fixed id; for example GB18030 gives
   * 936, although codePageName(936) returns GBK.
   */
  public static final int codePageId(String codePage)
    throws SQLException
  {
    if (codePage == null)
    {
      return 0;
    }if ((codePage.equals("GBK")) || (codePage.equals("MS936")) || (codePage.equals("GB18030")))
    {
      return 936;
    }if ((codePage.equals("Cp950")) || (codePage.equals("BIG5")) || (codePage.equals("Big5_HKSCS")))
    {
      return 950;
    }if (codePage.equals("MS932"))
    {
      return 932;
    }if (codePage.equals("MacSymbol"))
    {
      return 10000;
    }if (codePage.equals("MacGreek"))
    {
      return 10006;
    }if (codePage.equals("KOI8_R"))
    {
      return 10007;
    }if (codePage.equals("MacCentralEurope"))
    {
      return 10029;
    }if (codePage.equals("ISO8859-2"))
    {
      return 592;
    }if ((codePage.startsWith("Cp")) || (codePage.startsWith("MS")))
    {
      // Strip the prefix and an optional trailing "C" to get the numeric id
      String str = codePage.substring(2);
      if (str.endsWith("C"))
      {
        str = str.substring(0, str.length() - 1);
      }
      // For example Cp1252 and Cp1252C both reduce to the digits 1252; the full name is passed to
      // toInt along with them.
      return SqlValueConverter.toInt(str, codePage);
    }
    // A name with no match and no Cp or MS prefix gives 0, the same value as null.
    return 0;
  }

  /**
   * Translates length bytes starting at offset in place; every other code page leaves the bytes
   * unchanged. Each byte is masked with 0xFF so it indexes 0 to 255, so byte -1 reads table entry
   * 255.
   */
  public static final void applyCharMap(int codePage, byte[] bytes, int offset, int length)
  {
    byte[] table = null;
    switch (codePage)
    {
    case 850:
    case 1252:
      table = CharTables.charMap;
    }

    if (table != null)
      for (int i = 0; i < length; i++)
      {
        bytes[(offset + i)] = table[(bytes[(offset + i)] & 0xFF)];
      }
  }

  /**
   * Same in-place translation with the reverse table, but only code page 850 has one here; 1252
   * and every other id leave the bytes as they are.
   */
  public static final void applyReverseCharMap(int codePage, byte[] bytes, int offset, int length)
  {
    byte[] table = null;
    switch (codePage)
    {
    case 850:
      table = CharTables.reverseCharMap;
    }

    if (table != null)
    {
      for (int i = 0; i < length; i++)
      {
        bytes[(offset + i)] = table[(bytes[(offset + i)] & 0xFF)];
      }
    }
  }
}
