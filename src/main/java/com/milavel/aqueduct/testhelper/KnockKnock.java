/*
 * Fountain that parses its input and answers with a fixed joke document. The input is read fully
 * into a string and parsed by a ValidatingXmlParser given DocTypeHelper.convert("joke"); any parse
 * failure is rethrown as HotPotato, and only then is the reply picked.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.DocTypeHelper;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KnockKnock extends Fountain {
  public InputStream action(InputStream xml) throws IOException {
    String in = StreamHelper.toString(xml);
    ValidatingXmlParser parser = new ValidatingXmlParser(in,
                                     DocTypeHelper.convert("joke"));
    try {
      parser.parseXml();
    } catch (Exception e) {
      throw new HotPotato(e);
    }
    String out = "<joke></joke>";
    // The match is on the exact raw text, so "<joke>knock knock</joke>" gets "<joke>who's
    // there?</joke>" while any other input that parses, even with extra whitespace or an XML
    // declaration, gets the empty <joke></joke>.
    if (in.equals("<joke>knock knock</joke>")) {
      out = "<joke>who's there?</joke>";
    }
    return new ByteArrayInputStream(out.getBytes());
  }

  protected String getInputDtd() {
    return "dtd/joke.dtd";
  }

  protected String getOutputDtd() {
    return "dtd/joke.dtd";
  }

  protected String getDescription() {
    return "If input is \"<joke>knock knock</joke>\" the fountain will "
           + "reply \"<joke>who's there?</joke>\".  Used for testing "
           + "RipTide and FloodGate.";
  }
}
