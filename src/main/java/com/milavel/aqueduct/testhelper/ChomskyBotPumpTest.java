/*
 * Smoke test that feeds the text "50" into a ChomskyBotPump and parses the resulting stream with a
 * ValidatingXmlParser and a ChomskyBotHandler; the test passes if parsing throws nothing.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

public class ChomskyBotPumpTest extends TestCase {
  public ChomskyBotPumpTest(String name) {
    super(name);
  }


  public void testChomskyBot() throws Exception {
    InputStream in = new ChomskyBotPump(
                         new ByteArrayInputStream("50".getBytes()));
    ValidatingXmlParser parser = new ValidatingXmlParser(in, null);
    parser.setContentHandler(new ChomskyBotHandler());
    parser.parseXml();
  }
}
