/*
 * Checks that the issue and paid date and time element classes behave as values and bind to XML.
 * Instances are equal when class and value match, and clones are equal but distinct. Each element
 * survives a round trip through Example.marshal and Example.unmarshal with the exact expected
 * text.
 */
package oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.LocalDate;
import java.time.LocalTime;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class DateTimeTypesTest
{
  @Test
  void valuesCompareAndCloneKeepingTheirClass ()
  {
    final LocalDate aDate = LocalDate.of (2026, 12, 12);
    assertEquals (new IssueDateType (aDate), new IssueDateType (aDate));
    assertEquals (new IssueDateType (aDate).hashCode (), new IssueDateType (aDate).hashCode ());
    assertNotEquals (new IssueDateType (aDate), new IssueDateType (aDate.plusDays (1)));
    // the same value under another element type is another value
    assertNotEquals (new IssueDateType (aDate), new PaidDateType (aDate));

    final LocalTime aTime = LocalTime.of (13, 45);
    assertEquals (new PaidTimeType (aTime), new PaidTimeType (aTime));
    assertNotEquals (new PaidTimeType (aTime), new PaidTimeType (aTime.plusSeconds (1)));

    final PaidTimeType aOriginal = new PaidTimeType (aTime);
    final PaidTimeType aClone = aOriginal.clone ();
    assertNotSame (aOriginal, aClone);
    // The clone must keep the subclass; a copy of the base class would fail here and in the equals
    // check below.
    assertSame (PaidTimeType.class, aClone.getClass ());
    assertEquals (aOriginal, aClone);
  }

  @Test
  void elementsBindToXmlAndBack () throws Exception
  {
    final JAXBContext aContext = JAXBContext.newInstance (IssueDateType.class, IssueTimeType.class);
    final String sDate = Example.marshal (aContext, "IssueDate", IssueDateType.class, new IssueDateType (LocalDate.of (2026, 12, 12)));
    // The fragment has no XML declaration, declares the cbc prefix on the element itself and holds
    // the date in ISO form.
    assertEquals ("<cbc:IssueDate xmlns:cbc=\"" + Example.CBC_NAMESPACE + "\">2026-12-12</cbc:IssueDate>", sDate);
    assertEquals (new IssueDateType (LocalDate.of (2026, 12, 12)), Example.unmarshal (aContext, sDate, IssueDateType.class));

    final String sTime = Example.marshal (aContext, "IssueTime", IssueTimeType.class, new IssueTimeType (LocalTime.of (13, 45)));
    // Seconds are written even though the time was built from hours and minutes only.
    assertEquals ("<cbc:IssueTime xmlns:cbc=\"" + Example.CBC_NAMESPACE + "\">13:45:00</cbc:IssueTime>", sTime);
    assertEquals (new IssueTimeType (LocalTime.of (13, 45)), Example.unmarshal (aContext, sTime, IssueTimeType.class));
  }
}
