/*
 * Gives the GuaranteedDespatchTimeType schema type its own JAXB-bound class on top of the base
 * time type, which is built from a nullable LocalTime. It declares no fields, so equality, hashing
 * and copying all defer to that base, and clone first makes an empty instance that cloneTo then
 * fills.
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

/**
 * <p>Java class for GuaranteedDespatchTimeType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="GuaranteedDespatchTimeType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;urn:oasis:names:specification:ubl:schema:xsd:UnqualifiedDataTypes-2>TimeType">
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GuaranteedDespatchTimeType")
@CodingStyleguideUnaware
public class GuaranteedDespatchTimeType extends TimeType
{
  /**
   * No-arg form, which JAXB needs to create the object while reading XML, and which clone also
   * uses.
   */
  public GuaranteedDespatchTimeType ()
  {}

  /**
   * Hands the possibly null time straight to the base constructor.
   */
  public GuaranteedDespatchTimeType (@Nullable final LocalTime aValue)
  {
    super (aValue);
  }

  @Override
  public boolean equals (final Object o)
  {
    // No fields are declared here, so the base comparison is the whole test.
    return super.equals (o);
  }

  @Override
  public int hashCode ()
  {
    return super.hashCode ();
  }

  public void cloneTo (@Nonnull final GuaranteedDespatchTimeType ret)
  {
    super.cloneTo (ret);
  }

  @Override
  @ReturnsMutableCopy
  @Nonnull
  public GuaranteedDespatchTimeType clone ()
  {
    // Building through this class's own constructor makes the result a GuaranteedDespatchTimeType
    // and not just the base type.
    final GuaranteedDespatchTimeType ret = new GuaranteedDespatchTimeType ();
    cloneTo (ret);
    return ret;
  }
}
