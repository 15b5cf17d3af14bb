/*
 * Holds text as either a plain String or a Spanned; each constructor sets one and leaves the other
 * null.
 */
package com.lanvino.common.uireusable.datatypes;

import android.text.Spanned;

public class AboutText
{

  public  String   text;
  public  Spanned  spanned;
  public  boolean  alignStart;

  public AboutText(String text)
  {
    this.text = text;
  }

  public AboutText(Spanned spanned)
  {
    this.spanned = spanned;
  }

  public Spanned getSpanned()
  {
    return spanned;
  }
}
