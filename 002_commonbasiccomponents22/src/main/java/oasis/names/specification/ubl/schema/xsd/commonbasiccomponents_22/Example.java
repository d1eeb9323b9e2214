/*
 * Writes an IssueDateType and an IssueTimeType through JAXB, each as a namespaced XML fragment,
 * and prints both. It then parses each string back and prints the Java value it holds. marshal and
 * unmarshal are also called by the tests, which compare their exact output.
 */
package oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_22;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.LocalTime;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Example: writes an issue date and an issue time as cbc:IssueDate and cbc:IssueTime elements,
 * prints the XML, reads it back and prints the values.
 */
public final class Example
{
  public static final String CBC_NAMESPACE = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";

  private Example ()
  {}

  public static void main (final String [] args) throws JAXBException
  {
    final JAXBContext aContext = JAXBContext.newInstance (IssueDateType.class, IssueTimeType.class);
    final String sDate = marshal (aContext, "IssueDate", IssueDateType.class, new IssueDateType (LocalDate.of (2026, 12, 12)));
    final String sTime = marshal (aContext, "IssueTime", IssueTimeType.class, new IssueTimeType (LocalTime.of (13, 45)));
    System.out.println (sDate);
    System.out.println (sTime);
    System.out.println ("IssueDate read back: " + unmarshal (aContext, sDate, IssueDateType.class).getValue ());
    System.out.println ("IssueTime read back: " + unmarshal (aContext, sTime, IssueTimeType.class).getValue ());
  }

  public static <T> String marshal (final JAXBContext aContext, final String sLocalName, final Class <T> aClass, final T aValue) throws JAXBException
  {
    final Marshaller aMarshaller = aContext.createMarshaller ();
    // JAXB_FRAGMENT leaves out the XML declaration, so the string holds just the element.
    aMarshaller.setProperty (Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
    final StringWriter aWriter = new StringWriter ();
    // The JAXBElement supplies the element's name, namespace and cbc prefix, so one value class
    // can be written under any element name.
    aMarshaller.marshal (new JAXBElement <> (new QName (CBC_NAMESPACE, sLocalName, "cbc"), aClass, aValue), aWriter);
    return aWriter.toString ();
  }

  public static <T> T unmarshal (final JAXBContext aContext, final String sXML, final Class <T> aClass) throws JAXBException
  {
    // Unmarshalling to a declared type binds the root element to aClass whatever its name, and
    // getValue drops the JAXBElement wrapper.
    return aContext.createUnmarshaller ().unmarshal (new StreamSource (new StringReader (sXML)), aClass).getValue ();
  }
}
