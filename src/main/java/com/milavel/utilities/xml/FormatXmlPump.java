package com.milavel.utilities.xml;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;

/**
 * Re-indents XML: each start tag goes on a new line, indented three spaces per level below the
 * root, and an element with no child elements closes on the same line.
 */
public class FormatXmlPump
    extends Pump
{
    /**
     * Constructor for FormatXmlPump.
     * @param in the XML input stream
     */
    public FormatXmlPump(InputStream in)
        throws IOException
    {
        super(in);
    }

    /**
     * 
     * @see com.milavel.aqueduct.pipedream.Pump#run(InputStream, OutputStream)
     */
    public void run(InputStream in, OutputStream out) throws IOException
    {
        StreamTokenizer tokenizer = new StreamTokenizer(new BufferedReader(new InputStreamReader(in)));

        // After resetSyntax, wordChars over the whole range makes every character, whitespace
        // included, part of a word, so only < > / - ? split tokens. This keeps spaces inside
        // attribute values.
        tokenizer.resetSyntax();
        tokenizer.wordChars(0, Integer.MAX_VALUE);
        tokenizer.ordinaryChar('<');
        tokenizer.ordinaryChar('>');
        tokenizer.ordinaryChar('/');
        tokenizer.ordinaryChar('-');
        tokenizer.ordinaryChar('?');

        int previousChar = -1;
        int next;
        int bottom = 0;
        boolean top = true;
        int depth = 0;

        do
        {
            next = tokenizer.nextToken();

            if ('>' == next) 
            {
                // "/>", "->" and "?>" end a self-closing tag, a comment or a processing
                // instruction, each of which opened a level with no closing tag.
                if (previousChar == '/' || previousChar == '-' || previousChar == '?')
                    depth--;

                out.write('>');
            } 
            else if ('-' == next) 
            {
                // Don't care if it is <-
                out.write('-');
            }
            else if ('?' == next) 
            {
                if (previousChar == '<')
                {
                    depth++;
                    bottom = depth;

                    if (!top)
                        out.write('\n');
                    else
                        top = false;

                    for (int i = 1; i < depth; i++)
                        out.write("   ".getBytes());

                    out.write('<');
                }

                out.write('?');
            }
            else if (StreamTokenizer.TT_WORD == next) 
            {
                if (previousChar == '<')
                { 
                    // this is the name of the tag
                    depth++;
                    // bottom is the depth of the last opened tag. In "<my.xml><person
                    // .../></my.xml>", person sets bottom to 2 and "/>" drops depth to 1, so
                    // "</my.xml>" starts a new line with no indent.
                    bottom = depth;

                    if (!top)
                        out.write('\n');
                    else
                        top = false;
                    
                    for (int i = 1; i < depth; i++)
                        out.write("   ".getBytes());

                    out.write('<');
                }

                // Line breaks, with the white space around them, are dropped at either end of a
                // word, so the input's own line breaks and indentation are not copied; other
                // spaces, such as those beside a '-', '/' or '?' in a value, are kept.
                out.write(tokenizer.sval.replaceAll("^\\s*[\r\n]\\s*|\\s*[\r\n]\\s*$", "").getBytes());
            } 
            else if ('/' == next)
            { 
                // Only a / directly after < starts a closing tag.
                if (previousChar == '<')
                {
                
                    if (depth != bottom)
                    {
                        out.write('\n');
                        for (int i = 1; i < depth; i++)
                            out.write("   ".getBytes());
                    }
    
                    out.write('<');
                    out.write('/');
                    depth--;
                }
                else
                    out.write('/');
            }

            // A '<' is never written when read; the branch for the next token writes it after the
            // newline and indent.
            previousChar = next;
        }
        while (StreamTokenizer.TT_EOF != next);
    }

}
