/*
 * Holds one LocalTime as an element's text content, converted by the nested Adapter. Two instances
 * are equal only when both their runtime class and their value match. clone copies the value into
 * a new TimeType through cloneTo.
 */
package oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_22;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for TimeType complex type: an xs:time value such as <code>13:45:00</code>.
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "TimeType")
public class TimeType
{
  @XmlValue
  @XmlJavaTypeAdapter (TimeType.Adapter.class)
  private LocalTime value;

  public TimeType ()
  {}

  public TimeType (@Nullable final LocalTime aValue)
  {
    value = aValue;
  }

  @Nullable
  public LocalTime getValue ()
  {
    return value;
  }

  @Override
  public boolean equals (final Object o)
  {
    if (o == this)
      return true;
    if (o == null || !getClass ().equals (o.getClass ()))
      return false;
    return Objects.equals (value, ((TimeType) o).value);
  }

  @Override
  public int hashCode ()
  {
    return Objects.hash (getClass (), value);
  }

  public void cloneTo (@Nonnull final TimeType ret)
  {
    // LocalTime is immutable, so the shared reference is a full copy.
    ret.value = value;
  }

  @Override
  @Nonnull
  public TimeType clone ()
  {
    final TimeType ret = new TimeType ();
    cloneTo (ret);
    return ret;
  }

  /**
   * Converts between the value and its XML lexical form, always with seconds.
   */
  public static final class Adapter extends XmlAdapter <String, LocalTime>
  {
    @Override
    public LocalTime unmarshal (final String s)
    {
      // After trim strips surrounding whitespace, LocalTime.parse takes the ISO local form with
      // seconds and fraction optional; other text throws DateTimeParseException.
      return LocalTime.parse (s.trim ());
    }

    @Override
    public String marshal (final LocalTime aValue)
    {
      // ISO_LOCAL_TIME prints seconds even when they are zero, unlike LocalTime.toString, so 13:45
      // gives "13:45:00"; a fraction appears only when nanoseconds are non-zero.
      return aValue.format (DateTimeFormatter.ISO_LOCAL_TIME);
    }
  }
}
