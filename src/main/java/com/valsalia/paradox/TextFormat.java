package com.valsalia.paradox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text forms of dates and exceptions for logs and dialogs.
 */
public class TextFormat
{
  private TextFormat()
  {
  }

  /**
   * The date and time as yyyy-MM-dd HH:mm:ss in the local time zone.
   */
  public static final String formatDate(Date date)
  {
    // A new format on each call; SimpleDateFormat isn't thread-safe, so one can't be shared.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
  }

  /**
   * The stack trace as printStackTrace writes it.
   */
  public static final String stackTraceOf(Throwable e)
  {
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out);
    e.printStackTrace(writer);
    // Flushed before reading out, so nothing written is left in the writer.
    writer.flush();
    return out.toString();
  }
}
