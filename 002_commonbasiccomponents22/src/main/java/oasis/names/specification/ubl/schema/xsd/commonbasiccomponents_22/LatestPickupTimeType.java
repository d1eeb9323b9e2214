/*
 * Wraps the LatestPickupTimeType schema type in a JAXB class over the base time type, whose value
 * is a nullable LocalTime. Holding no state of its own, it lets the base handle equality, hashing
 * and copying, and clone builds a fresh empty instance before cloneTo copies the base state in.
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
 * <p>Java class for LatestPickupTimeType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LatestPickupTimeType">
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
@XmlType(name = "LatestPickupTimeType")
@CodingStyleguideUnaware
public class LatestPickupTimeType extends TimeType
{
  /**
   * Empty form needed by JAXB during unmarshalling and by clone.
   */
  public LatestPickupTimeType ()
  {}

  /**
   * Forwards the possibly null time to the base constructor unchanged.
   */
  public LatestPickupTimeType (@Nullable final LocalTime aValue)
  {
    super (aValue);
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

  public void cloneTo (@Nonnull final LatestPickupTimeType ret)
  {
    // All state is in the base, so this copy into ret is complete; ret must not be null.
    super.cloneTo (ret);
  }

  @Override
  @ReturnsMutableCopy
  @Nonnull
  public LatestPickupTimeType clone ()
  {
    // Constructed via this class so the clone keeps the LatestPickupTimeType type.
    final LatestPickupTimeType ret = new LatestPickupTimeType ();
    cloneTo (ret);
    return ret;
  }
}
