package com.quadelor.exception;

/**
 * Base exceptions for the library.
 *
 */
public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

	/**
	 * The message reaches users as is, shown in error dialogs.
	 */
	public RequestException(String mensagem) {
        super(mensagem);
    }

}
