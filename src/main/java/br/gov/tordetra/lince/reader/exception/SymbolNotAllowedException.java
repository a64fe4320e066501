/*
 * Checked exception whose only constructor takes the caller's text, named expected, as its
 * message.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public class SymbolNotAllowedException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public SymbolNotAllowedException(String expected) {
		super(expected);
	}

}
