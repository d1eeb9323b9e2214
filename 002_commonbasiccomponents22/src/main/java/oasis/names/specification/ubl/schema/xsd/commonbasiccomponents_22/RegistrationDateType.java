/*
 * Binds the schema type RegistrationDateType to a date value held by the DateType parent. The
 * class declares no fields, so its overrides only delegate. The copy methods exist so that clone
 * returns a RegistrationDateType instead of a DateType.
 */
package oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_22;

import com.helger.commons.annotation.CodingStyleguideUnaware;
import com.helger.commons.annotation.ReturnsMutableCopy;

import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "RegistrationDateType")
@CodingStyleguideUnaware
public class RegistrationDateType extends oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_22.DateType
{
  public RegistrationDateType ()
  {}

  public RegistrationDateType (@Nullable final LocalDate aValue)
  {
    // The possibly null LocalDate is passed unchanged to DateType. With no fields here, the parent
    // constructor sets up the whole state of the object.
    super(aValue);
  }

  @Override
  public boolean equals (final Object o)
  {
    return super.equals (o);
  }

  @Override
  public int hashCode ()
  {
    return super.hashCode ();
  }

  public void cloneTo (@Nonnull final RegistrationDateType ret)
  {
    super.cloneTo (ret);
  }

  @Override
  @Nonnull
  @ReturnsMutableCopy
  public RegistrationDateType clone ()
  {
    final RegistrationDateType ret = new RegistrationDateType ();
    cloneTo (ret);
    return ret;
  }
}
