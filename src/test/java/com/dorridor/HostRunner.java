/*
 * Robolectric runner used by every test here; it changes only the class-loader setup and keeps the
 * rest of RobolectricTestRunner as it is.
 */
package com.dorridor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves Apache HttpClient to the JDK's class loader, so that its https
 * sockets use the JDK's SSL classes instead of android-all's old copies.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Excludes the whole org.apache.http package, and HttpVersion by name as well, from the
		// instrumenting loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.HttpVersion").build();
	}
}
