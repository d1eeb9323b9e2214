/*
 * Binds the LatestPickupDateType schema type through JAXB as a subclass of the base date type,
 * which carries a nullable LocalDate. It adds no fields, so equals, hashCode and cloneTo pass
 * through to the base, and clone creates an empty instance that cloneTo then fills.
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

/**
 * <p>Java class for LatestPickupDateType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LatestPickupDateType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;urn:oasis:names:specification:ubl:schema:xsd:UnqualifiedDataTypes-2>DateType">
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LatestPickupDateType")
@CodingStyleguideUnaware
public class LatestPickupDateType extends oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_22.DateType
{
  /**
   * No-arg form JAXB needs to build instances from XML; clone starts from it.
   */
  public LatestPickupDateType ()
  {}

  /**
   * Passes the date, null or not, to the base constructor.
   */
  public LatestPickupDateType (@Nullable final LocalDate aValue)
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
    // Consistent with equals, since both use only base state.
    return super.hashCode ();
  }

  public void cloneTo (@Nonnull final LatestPickupDateType ret)
  {
    super.cloneTo (ret);
  }

  @Override
  @ReturnsMutableCopy
  @Nonnull
  public LatestPickupDateType clone ()
  {
    // Using this constructor makes the copy a LatestPickupDateType and not merely the base type.
    final LatestPickupDateType ret = new LatestPickupDateType ();
    cloneTo (ret);
    return ret;
  }
}
