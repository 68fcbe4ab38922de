/*
 * Pump that reads a decimal count from its input and writes that many generated paragraphs as
 * chomsky.bot elements inside a chomsky.bot.set root. Each element carries the MD5 digest of its
 * text, so ChomskyBotHandler can check it. Paragraphs are built from four phrase lists, loaded
 * from class-path files with one phrase per line and shuffled again before each paragraph.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.lifejacket.Md5;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.utilities.ClassPathHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class ChomskyBotPump extends Pump {

	
	public ChomskyBotPump(InputStream in) throws IOException {
		super(in);

	}
	private Object[][] phrases;
	public void run(InputStream in, OutputStream out) throws IOException {
		InputStreamReader[] files = new InputStreamReader[4];
		files[0] = new InputStreamReader(ClassPathHelper.openStream("testhelper","chomsky1.txt"));
		files[1] = new InputStreamReader(ClassPathHelper.openStream("testhelper","chomsky2.txt"));
		files[2] = new InputStreamReader(ClassPathHelper.openStream("testhelper","chomsky3.txt"));
		files[3] = new InputStreamReader(ClassPathHelper.openStream("testhelper","chomsky4.txt"));
		
		phrases  = new String[files.length][];
		for(int f = 0;f < files.length; f ++){
			StringBuffer buf = new StringBuffer();
			int read = 0;
			while(-1!=(read=files[f].read())){
				buf.append((char)read);
			}
			// The text is split on newline alone; trim strips any trailing carriage return, and
			// StringTokenizer yields no empty token for consecutive newlines.
			StringTokenizer scan = new StringTokenizer(buf.toString(),"\n");
			phrases[f] = new String[scan.countTokens()];
			int index = 0;
			while (scan.hasMoreTokens()){
				phrases[f][index] = scan.nextToken().trim();
				index++;
			}
		}
		
		// The whole input must be a decimal number, or parseLong throws NumberFormatException; a
		// count of 0 writes an empty set element.
		long cnt = Long.parseLong(StreamHelper.toString(in));
		out.write("<chomsky.bot.set>".getBytes());
		
		String p = null;
		String digest = null;
		for(int index = 0; index < cnt; index ++){
			p = getParagraph(5);
			digest = Md5.getDigest(p);
			out.write(("<chomsky.bot digest=\""+digest+"\">").getBytes());
			out.write(p.getBytes());
			out.write("</chomsky.bot>".getBytes());
		}
		out.write("</chomsky.bot.set>".getBytes());
	}
	
	private void shufflePhrases(){
		for(int p = 0; p < phrases.length; p++){
			for (int i = 1; i < phrases[p].length; i++) {
	            Object tmp = phrases[p][i];
	            // The element at i swaps with a random earlier index from 0 to i-1.
	            int rnd = (int)(Math.random()*i);
	            phrases[p][i] = phrases[p][rnd];
	            phrases[p][rnd] = tmp;
	        }
		}
	}
	public String getParagraph(int sentences){
		shufflePhrases();
		StringBuffer b = new StringBuffer();
		// Each sentence takes the phrase at the same index from every list in turn, so 5 sentences
		// over 4 lists give up to 20 phrases, each followed by a space. If any list is shorter
		// than the sentence count, the paragraph ends at the first missing phrase.
		for (int index = 0; index < sentences; index ++){
			for (int i = 0; i < phrases.length; i++) {
				try{
					b.append(phrases[i][index].toString()+" ");
				}catch(ArrayIndexOutOfBoundsException e){
					return b.toString();
				}
			}
		}
		return b.toString();
	}

}
