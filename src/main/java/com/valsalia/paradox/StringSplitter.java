package com.valsalia.paradox;

import com.valsalia.global.ObjectArrayList;

/**
 * Splitting, trimming, searching and pattern matching of strings and char arrays.
 */
public class StringSplitter
{
  private StringSplitter()
  {
  }

  /**
   * The string without the trailing run of c.
   */
  public static final String trimTrailing(String s, char c)
  {
    int end = s.length();
    // A string made only of c gives "".
    while (end > 0 && s.charAt(end - 1) == c)
    {
      end--;
    }
    return s.substring(0, end);
  }

  /**
   * The string without the leading and trailing runs of c.
   */
  public static final String strip(String s, char c)
  {
    int start = 0;
    int end = s.length();
    while (start < end && s.charAt(start) == c)
    {
      start++;
    }
    // end > start keeps the two loops from crossing, so a string made only of c gives "".
    while (end > start && s.charAt(end - 1) == c)
    {
      end--;
    }
    return s.substring(start, end);
  }

  /**
   * The pieces of s between the separators, in order; "a,,b" gives "a", "" and "b".
   */
  public static final ObjectArrayList split(String s, char separator)
  {
    ObjectArrayList pieces = new ObjectArrayList();
    int start = 0;
    int pos;
    // Every separator ends a piece, so "a," gives "a" and "", and "" gives a single empty piece.
    while ((pos = s.indexOf(separator, start)) >= 0)
    {
      pieces.add(s.substring(start, pos));
      start = pos + 1;
    }
    // The text after the last separator is always added, even when empty.
    pieces.add(s.substring(start));
    return pieces;
  }

  /**
   * The first index at or after from where target occurs in source, or -1.
   */
  public static final int indexOf(char[] source, int from, char[] target)
  {
    // Starts past last can't hold all of target; an empty target matches at from when from is at
    // most source.length.
    int last = source.length - target.length;
    for (int i = from; i <= last; i++)
    {
      int j = 0;
      while (j < target.length && source[i + j] == target[j])
      {
        j++;
      }
      if (j == target.length)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * True if the text matches the SQL LIKE pattern: '%' stands for any run of characters,
   * '_' for any one character.
   */
  public static final boolean matches(String text, String pattern)
  {
    return matches(text, 0, pattern, 0);
  }

  private static boolean matches(String text, int t, String pattern, int p)
  {
    while (p < pattern.length())
    {
      char c = pattern.charAt(p);
      if (c == '%')
      {
        // A run of '%' works as one.
        while (p < pattern.length() && pattern.charAt(p) == '%')
        {
          p++;
        }
        // A trailing '%' matches the rest of the text, even when it is empty.
        if (p == pattern.length())
        {
          return true;
        }
        // The rest of the pattern starts with a character other than '%', which needs one text
        // character, so the end of text isn't tried; every further '%' nests another loop of
        // tries.
        for (int i = t; i < text.length(); i++)
        {
          if (matches(text, i, pattern, p))
          {
            return true;
          }
        }
        return false;
      }
      // There is no escape character, so '%' and '_' are always wildcards; matching is
      // case-sensitive.
      if (t >= text.length() || (c != '_' && c != text.charAt(t)))
      {
        return false;
      }
      t++;
      p++;
    }
    // The pattern is used up, so the text must be too.
    return t == text.length();
  }

  /**
   * A copy of source with every occurrence of target replaced by replacement.
   */
  public static final char[] replace(char[] source, char[] target, char[] replacement)
  {
    StringBuffer buffer = new StringBuffer(source.length);
    int start = 0;
    int pos;
    // An empty target would match everywhere, so it replaces nothing and the source comes back
    // unchanged.
    while (target.length > 0 && (pos = indexOf(source, start, target)) >= 0)
    {
      buffer.append(source, start, pos - start);
      buffer.append(replacement);
      start = pos + target.length;
    }
    buffer.append(source, start, source.length - start);
    char[] result = new char[buffer.length()];
    buffer.getChars(0, result.length, result, 0);
    return result;
  }

  /**
   * The bytes of first without its trailing spaces, followed by all of second.
   */
  public static final byte[] concatTrimmed(byte[] first, byte[] second)
  {
    int length = first.length;
    // Only the space byte 0x20 is trimmed; second is kept whole, trailing spaces included.
    while (length > 0 && first[length - 1] == ' ')
    {
      length--;
    }
    byte[] result = new byte[length + second.length];
    System.arraycopy(first, 0, result, 0, length);
    System.arraycopy(second, 0, result, length, second.length);
    return result;
  }
}
