/*
 * Wraps a StringBuilder with chainable append methods, plus appendln variants that end text with
 * the platform line separator; toString returns the text built so far.
 */
package com.ai.aif.log4x.agent.util;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class WrappedStringBuilder {
	
    private final StringBuilder buf;
    
    /**
     * Read once at class load through a privileged action, so the lookup runs with this class's
     * permissions rather than its callers'.
     */
    public static final String LINE_SEPARATOR = AccessController.doPrivileged(
            new GetPropertyAction("line.separator"));
    
	public WrappedStringBuilder() {
		buf = new StringBuilder();
	}
	
	public WrappedStringBuilder(CharSequence seq) {
		buf = new StringBuilder(seq);
	}
	
	public WrappedStringBuilder(int capacity) {
		buf = new StringBuilder(capacity);
	}

	public WrappedStringBuilder(String str) {
		buf = new StringBuilder(str);
	}
	
	public WrappedStringBuilder appendln(){
		buf.append(LINE_SEPARATOR);
		return this;
	}
	
	public WrappedStringBuilder append(String str){
		buf.append(str);
		return this;
	}
	
	public WrappedStringBuilder appendln(String str){
		buf.append(str).append(LINE_SEPARATOR);
		return this;
	}

	public WrappedStringBuilder append(WrappedStringBuilder wsb){
		// Copies the other builder's current text, so later appends to it do not appear here.
		buf.append(wsb.toString());
		return this;
	}
	

	@Override
	public String toString() {
		return buf.toString();
	}

}
