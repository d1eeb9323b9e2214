/*
 * Holds one LocalDate as an element's text content, converted to and from its ISO form by the
 * nested Adapter. Two instances are equal only when both their runtime class and their value
 * match. clone copies the value into a new DateType through cloneTo.
 */
package oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_22;

import java.time.LocalDate;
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
 * <p>Java class for DateType complex type: an xs:date value such as <code>2026-12-12</code>.
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "DateType")
public class DateType
{
  @XmlValue
  @XmlJavaTypeAdapter (DateType.Adapter.class)
  private LocalDate value;

  public DateType ()
  {}

  public DateType (@Nullable final LocalDate aValue)
  {
    value = aValue;
  }

  @Nullable
  public LocalDate getValue ()
  {
    return value;
  }

  @Override
  public boolean equals (final Object o)
  {
    if (o == this)
      return true;
    // Comparing getClass rather than using instanceof keeps values of different subclasses apart
    // even when their dates match.
    if (o == null || !getClass ().equals (o.getClass ()))
      return false;
    return Objects.equals (value, ((DateType) o).value);
  }

  @Override
  public int hashCode ()
  {
    return Objects.hash (getClass (), value);
  }

  public void cloneTo (@Nonnull final DateType ret)
  {
    // LocalDate is immutable, so sharing the reference gives an independent copy.
    ret.value = value;
  }

  @Override
  @Nonnull
  public DateType clone ()
  {
    final DateType ret = new DateType ();
    cloneTo (ret);
    return ret;
  }

  /**
   * Converts between the value and its XML lexical form.
   */
  public static final class Adapter extends XmlAdapter <String, LocalDate>
  {
    @Override
    public LocalDate unmarshal (final String s)
    {
      // trim lets indented element text parse; LocalDate.parse accepts only the ISO local form and
      // throws DateTimeParseException on anything else.
      return LocalDate.parse (s.trim ());
    }

    @Override
    public String marshal (final LocalDate aValue)
    {
      return aValue.toString ();
    }
  }
}
