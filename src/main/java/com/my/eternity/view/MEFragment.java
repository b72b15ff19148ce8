/*
 * A base fragment type whose subclasses must accept a bundle of parameters through setParameters.
 */
package com.my.eternity.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class MEFragment extends Fragment {
	
	public abstract void setParameters(Bundle arguments);
}
