/*
 * Checked exception with one fixed message. Callers cannot supply their own text or a cause.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public class SymbolInvalidException extends Exception {
	private static final long serialVersionUID = 1L;
	public SymbolInvalidException() {
		super("Symbol not found on alphabet");
	}
}
