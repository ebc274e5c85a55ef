/*
 * Checked exception with an optional message and no error code.
 */
package com.jalrazo.udigits.error;

public class GameException extends Exception {
	public GameException() {}
	
	public GameException(String s) {
		super(s);
	}
}
