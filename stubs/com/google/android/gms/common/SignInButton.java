/*
 * Stand-in for the sign-in service's button, which no package registry serves: a plain button
 * labelled with a word.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Sign in");
	}
}
