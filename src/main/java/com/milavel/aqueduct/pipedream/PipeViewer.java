/*
 * Keeps a static registry of FatPipe objects and renders it as an HTML table for a status page.
 * Pipes are held as keys of a WeakHashMap with null values, so a pipe that is no longer strongly
 * referenced elsewhere drops out once it is collected. Pipes whose input and output streams both
 * report "closed" are pruned whenever write or getList runs. All public methods synchronize on the
 * class, so registering, rendering, listing and closing never interleave.
 */
package com.milavel.aqueduct.pipedream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class PipeViewer {

	/**
	 * Registers a pipe; adding the same pipe again only overwrites its null value, so it is still
	 * listed once.
	 */
	public static synchronized void add( FatPipe pipe ) {
		// The map is created lazily, so until the first add, write renders an empty table and
		// clear does nothing.
		if ( null == pipes ) pipes = new WeakHashMap();
		pipes.put( pipe , null );
	}

	public static synchronized void clear() {
		if ( null != pipes ) pipes.clear();
	}

	public static synchronized String write() {
		StringBuffer tableRows = new StringBuffer();
		int listSize = 0;

		// sort pipes
		if ( null != pipes ) {
			// The keys are copied into a list so they can be sorted, since a hash map's key set
			// has no order; null keys are skipped.
			List sortedList = new ArrayList();
			Iterator iterator = pipes.keySet().iterator();
			Object item = null;
			while ( iterator.hasNext() ) {
				item = iterator.next();
				if ( null != item ) sortedList.add( item );
			}
			// Rows come out in the pipes' natural order, which the tests expect to put "one"
			// before "two".
			Collections.sort( sortedList );
			iterator = sortedList.iterator();
			FatPipe currentPipe = null;
			while ( iterator.hasNext() ) {
				currentPipe = (FatPipe)iterator.next();
				// A pipe gets a row while either end is not "closed"; listSize counts only these
				// rows, so the "N pipes" caption matches the rows shown.
				if ( null != currentPipe
					&& ( !currentPipe.getInputStream().getActivity().equals( "closed" )
						|| !currentPipe.getOutputStream().getActivity().equals( "closed" ) ) ) {
					listSize++;
					tableRows.append( "<tr>" );

					// pipe name link
					tableRows.append( "<td align=\"left\"><span class=\"basic\">" );

					// name
					tableRows.append( "<a href=\"javascript:viewStack('" );
					// The stack trace goes inside a single-quoted JavaScript string in the link,
					// so its newlines are turned into backslash-n first; all other characters are
					// written unchanged.
					tableRows.append( formatStackTrace( currentPipe.getStackTrace() ) );
					tableRows.append( "')\">" );

					tableRows.append( currentPipe.getName() );
					tableRows.append( "</a>" );
					tableRows.append( "</span></td>" );
							
					// bytes read
					tableRows.append( "<td align=\"left\"><span class=\"basic\">" );
					tableRows.append( currentPipe.getInputStream().getBytesRead() );
					tableRows.append( "</span></td>" );

					// bytes writen
					tableRows.append( "<td align=\"left\"><span class=\"basic\">" );
					tableRows.append( currentPipe.getOutputStream().getBytesWritten() );
					tableRows.append( "</span></td>" );

					// input state
					tableRows.append( "<td align=\"left\"><span class=\"basic\">" );
					tableRows.append( currentPipe.getInputStream().getActivity() );
					tableRows.append( "</span></td>" );

					// output state
					tableRows.append( "<td align=\"left\"><span class=\"basic\">" );
					tableRows.append( currentPipe.getOutputStream().getActivity() );
					tableRows.append( "</span></td>" );

					tableRows.append( "</tr>" );
				}
				else {  // clean up pipes that are closed
					// This removes from the map, not from sortedList, which is the list being
					// iterated, so it cannot disturb this loop.
					try {
						pipes.remove( currentPipe );
					}
					catch ( Exception e ) {}
				}
			} // end while iterator
		} // end ( null != pipes )

		StringBuffer table = new StringBuffer();

		table.append( "<span class=\"basic\">" );
		table.append( Integer.toString( listSize ) );
		table.append( " pipes</span><br>" );
		table.append( "<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"90%\" bordercolor=\"#D7DCC5\" bordercolorlight=\"#F4F6F6\" bordercolordark=\"#D7DCD5\" bgcolor=\"#FAFAFA\">" );
			
		// header row
		table.append( "<tr bgcolor=\"#3366CC\">" );
		table.append( "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">name</span></font></th>" );
		table.append( "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">bytes read</span></font></th>" );
		table.append( "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">bytes written</span></font></th>" );
		table.append( "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">input</span></font></th>" );
		table.append( "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">output</span></font></th>" );
		table.append( "</font></tr>" );

		// data
		table.append( tableRows );

		// footer
		table.append( "</table>" );
		return table.toString();		
	}

	/**
	 * Walks the text from previousIndex to each newline, copying that segment and then a literal
	 * backslash and n in place of the newline. For a, newline, b the loop copies "a", appends
	 * backslash-n, moves previousIndex to 2, finds no further newline, and the tail "b" is
	 * appended; text with no newline comes back unchanged.
	 */
	protected static String formatStackTrace(String stackTrace) {
		final String linebreak = "\\n";
        StringBuffer buffer = new StringBuffer();
		int index = -1;
		int previousIndex = 0;
		while ( ( index = stackTrace.indexOf( "\n" , previousIndex ) ) > -1 ) {
			buffer.append( stackTrace.substring( previousIndex , index ) );
			previousIndex = index + 1;
			buffer.append( linebreak );
		}
		buffer.append( stackTrace.substring( previousIndex ) );
		return buffer.toString();
    }


	public static synchronized List getList() {
		FatPipe currentPipe = null;	
		// Applies the same liveness rule as write, but removes through the iterator, which is the
		// permitted way to delete from a map while walking its key set.
		Iterator iterator = pipes.keySet().iterator();
		while ( iterator.hasNext() ) {
			currentPipe = (FatPipe)iterator.next();
			if ( null != currentPipe
				&& ( !currentPipe.getInputStream().getActivity().equals( "closed" )
					|| !currentPipe.getOutputStream().getActivity().equals( "closed" ) ) ) {
		
					// do nothing
			}
			else {  // clean up pipes that are closed
					iterator.remove();
			}
		} // end while iterator

		// Returns a new list, so callers can change it without touching the registry.
		return new ArrayList( pipes.keySet() );			
	}

	/**
	 * Closes every registered pipe; a pipe is removed only if its close succeeds, so one whose
	 * close throws stays registered after its stack trace is printed.
	 */
	public static synchronized void closeAll() {
		if ( null != pipes ) {
			FatPipe currentPipe = null;
			
			Iterator iterator = pipes.keySet().iterator();
			while ( iterator.hasNext() ) {
				currentPipe = (FatPipe)iterator.next();
				try { 
					currentPipe.close(); 
					iterator.remove();
				} catch ( Exception e ) { e.printStackTrace(); }
			}
		}
	}
		
	private static WeakHashMap pipes = null;
}
