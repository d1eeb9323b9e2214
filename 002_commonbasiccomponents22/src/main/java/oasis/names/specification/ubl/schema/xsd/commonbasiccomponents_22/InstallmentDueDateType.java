/*
 * Maps the InstallmentDueDateType schema type to a JAXB class with field access, extending the
 * base date type that is built from a nullable LocalDate. With no state of its own, it routes
 * equals, hashCode and copying to that base, and clone pairs a fresh empty instance with cloneTo.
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
 * <p>Java class for InstallmentDueDateType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="InstallmentDueDateType">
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
@XmlType(name = "InstallmentDueDateType")
@CodingStyleguideUnaware
public class InstallmentDueDateType extends oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_22.DateType
{
  /**
   * Empty form, required for JAXB unmarshalling and used by clone before the state is copied in.
   */
  public InstallmentDueDateType ()
  {}

  /**
   * A null date is passed through unchanged to the base constructor.
   */
  public InstallmentDueDateType (@Nullable final LocalDate aValue)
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
    // Matches equals, since both rely only on base state.
    return super.hashCode ();
  }

  public void cloneTo (@Nonnull final InstallmentDueDateType ret)
  {
    super.cloneTo (ret);
  }

  @Override
  @ReturnsMutableCopy
  @Nonnull
  public InstallmentDueDateType clone ()
  {
    // The new object comes from this class's own constructor, so the copy keeps the
    // InstallmentDueDateType type.
    final InstallmentDueDateType ret = new InstallmentDueDateType ();
    cloneTo (ret);
    return ret;
  }
}
