/*
 * Build variant whose processIntent does nothing, so only the base comScore steps run.
 */
package com.evtetec.moanaislandlife_ama;

import com.evtetec.moana.CommonActivity;

import java.util.logging.Logger;

public class MainActivity extends CommonActivity {

	private final static Logger log = Logger.getLogger("MN");
	private static final String className = MainActivity.class.getName();

	@Override
	protected void processIntent() {
		// intents are not processed on this build
  }
}
