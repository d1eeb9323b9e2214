/*
 * Binds the schema type ReferenceTimeType to a LocalTime held by the TimeType parent. The class
 * adds no fields, so every override passes straight to TimeType. Only the declared return and
 * parameter types of the copy methods change.
 */
package oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_22;

import com.helger.commons.annotation.CodingStyleguideUnaware;
import com.helger.commons.annotation.ReturnsMutableCopy;

import java.time.LocalTime;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_22.TimeType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "ReferenceTimeType")
@CodingStyleguideUnaware
public class ReferenceTimeType extends TimeType
{
  public ReferenceTimeType ()
  {}

  public ReferenceTimeType (@Nullable final LocalTime aValue)
  {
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

  public void cloneTo (@Nonnull final ReferenceTimeType ret)
  {
    // TimeType.cloneTo performs the whole copy since this subclass has no fields of its own. New
    // fields here would need copying after this call.
    super.cloneTo (ret);
  }

  @Override
  @Nonnull
  @ReturnsMutableCopy
  public ReferenceTimeType clone ()
  {
    final ReferenceTimeType ret = new ReferenceTimeType ();
    cloneTo (ret);
    return ret;
  }
}
